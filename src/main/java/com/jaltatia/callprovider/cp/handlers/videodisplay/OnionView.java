/*
 * Takes the place of a given view group in its parent and renders that group's content, together
 * with any call video surfaces inside it, through a PlaneViewGroup driven by one OnionPlane. The
 * original group is moved into an invisible wrapper that shares this view's bounds. Every layout
 * change of the group rebuilds the onion: the ViewPlane for the whole group, then at most one
 * local video plane for a transmitting surface and at most one remote plane for a non-transmitting
 * one. As the coordinate mapper, it turns view rectangles into y-up coordinates. destroy reverses
 * the swap on the main thread.
 */
package com.jaltatia.callprovider.cp.handlers.videodisplay;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jaltatia.callprovider.cp.handlers.videodisplay.enums.VideoSurfaceStyle;
import com.jaltatia.callprovider.view.AbstractVideoSurfaceView;
import com.jaltatia.clientservices.media.gui.Destroyable;
import com.jaltatia.clientservices.media.gui.PlaneViewGroup;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSink;

public class OnionView extends RelativeLayout implements Destroyable, OpenGLCoordinateMapper,
		View.OnLayoutChangeListener {

    private static final String TAG = "OnionView";

    private final FrameLayout           wrapper;
	/**
	 * Container the replaced group was taken from; destroy puts the group back into it.
	 */
	private ViewGroup 					parent;
	/**
	 * Kept across rebuilds, so the same video planes and sinks survive each relayout once created.
	 */
	private VideoViewPlane              localVideo;
	private VideoViewPlane              remoteVideo;
	private ViewPlane                   viewPlane;
	private OnionPlane                  onion = new OnionPlane(this);
	private ViewGroup 					view;
	private PlaneViewGroup planeViewGroup;
	/**
	 * Reset on every rebuild so that only the first local and first remote surface found in the
	 * tree are used.
	 */
	private boolean 					foundLocalVideo = false;
	private boolean foundRemoteVideo = false;

	public OnionView(Context context, ViewGroup viewToReplace) {		
		super(context);
		this.view = viewToReplace;
        planeViewGroup = new PlaneViewGroup(context);

		wrapper = new FrameLayout(context);
		wrapper.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		wrapper.setWillNotDraw(false);
		wrapper.setVisibility(View.INVISIBLE);

		// The replaced group's layout settings move to this view so that it fills the same slot,
		// and the group itself is then stretched over this view.
		setLayoutMode(viewToReplace.getLayoutMode());
		setLayoutParams(viewToReplace.getLayoutParams());
		setLayoutDirection(viewToReplace.getLayoutDirection());

		RelativeLayout.LayoutParams fillParentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		viewToReplace.setLayoutParams(fillParentParams);

		parent = (ViewGroup) viewToReplace.getParent();
		// The index is read before removal so that this view is reinserted at the same position,
		// keeping the order of its siblings.
		int indexOfViewToReplace = parent.indexOfChild(viewToReplace);
		parent.removeView(viewToReplace);
		wrapper.addView(viewToReplace);

		// Both children are laid out over the same full area in onLayout; the wrapper, holding the
		// real views, is added after the plane group.
		addView(planeViewGroup);
		addView(wrapper);

		parent.addView(this, indexOfViewToReplace);

		// Each layout of the wrapped group triggers buildPlanes.
		view.addOnLayoutChangeListener(this);

		// The ViewPlane constructor calls back into this mapper, which reads the view field
		// already set above.
		viewPlane = new ViewPlane(viewToReplace, context, this);
		planeViewGroup.setPlane(onion);
		planeViewGroup.onStart();
        setWillNotDraw(false);
	}

    private void buildPlanes() {
        // The ViewPlane is re-added first after every clear, ahead of any video plane.
        if (onion != null) {
            onion.clearPlanes();
            onion.addPlane(viewPlane);

            foundLocalVideo = false;
            foundRemoteVideo = false;
            if (view != null) {
                buildPlaneFromView(view);
            }
            if(viewPlane != null) {
                viewPlane.updateBounds();
            }
        }
    }

    /**
     * Walks the tree depth first; a video surface is not searched further, and only view groups
     * are descended into.
     */
    private void buildPlaneFromView(View v) {
        if (v instanceof AbstractVideoSurfaceView) {
            AbstractVideoSurfaceView videoSurface = (AbstractVideoSurfaceView) v;
            if (videoSurface.isTransmitting()) {

                // A transmitting surface is treated as local video.
                if (!foundLocalVideo) {
                    if(localVideo == null) {
                        // The style is forced before the first VideoViewPlane is built because
                        // that class only creates a local layer for MOVABLE_CORNER. Later rebuilds
                        // reuse the existing plane without checking the style again.
                        if(videoSurface.getInternalVideoSurfaceStyle() != VideoSurfaceStyle.MOVABLE_CORNER) {
                            Log.d(TAG, "The style "+videoSurface.getInternalVideoSurfaceStyle()+" is not applicable for a local view - using "+VideoSurfaceStyle.MOVABLE_CORNER+" instead.");
                            videoSurface.setInternalVideoSurfaceStyle(VideoSurfaceStyle.MOVABLE_CORNER);
                        }
                        localVideo = new VideoViewPlane(videoSurface, this);
                    }
                    onion.addPlane(localVideo);
                    // Syncs the reused plane with the surface's current position and size.
                    localVideo.relayout();
                    foundLocalVideo = true;
                }
                else {
                    Log.d(TAG, "Additional local video surface found - it will be ignored, as only one is supported");
                }
            } else if (!videoSurface.isTransmitting()) {
                if (!foundRemoteVideo) {
                    if(remoteVideo == null) {
                        remoteVideo = new VideoViewPlane(videoSurface, this);
                    }
                    onion.addPlane(remoteVideo);
                    remoteVideo.relayout();
                    foundRemoteVideo = true;
                }
                else {
                    Log.d(TAG, "Additional remote video surface found - it will be ignored, as only one is supported");
                }
            }
            else {
                Log.d(TAG, "Video Surface with unknown type: " + videoSurface.getInternalVideoSurfaceStyle());
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup vGrp = (ViewGroup) v;
            for (int i = 0; i < vGrp.getChildCount(); i++) {
                buildPlaneFromView(vGrp.getChildAt(i));
            }
        }
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Both children get this view's full size at origin 0,0, so the wrapped group and the
        // rendered planes cover the same area.
        wrapper.layout(0, 0, right - left, bottom - top);
		planeViewGroup.layout(0, 0, right - left, bottom - top);
    }

    /**
	 * Sets whether the local video ({@link VideoSurfaceStyle#MOVABLE_CORNER}) is hidden.
	 * 
	 * @param hidden True if local video should be hidden, false otherwise.
	 */
	public void setLocalVideoHidden(boolean hidden) {
		// Does nothing until a layout pass has found a local surface, and the hidden state is not
		// stored for a plane created later.
		if (localVideo != null) {
			localVideo.setHidden(hidden);
		}
	}
    
    /**
     * Gets the video layer for local video.
     *
     * @return The {@link VideoLayerLocal} used to display the local video.
     */
    public VideoLayerLocal getVideoLayerLocal() {
        if(localVideo != null) {
            // The cast holds because the local plane is built only after its surface style is
            // forced to MOVABLE_CORNER, which gives it a VideoLayerLocal sink.
            return (VideoLayerLocal)localVideo.getVideoSink();
        }
        return null;
    }
    
    /**
     * Gets the video sink for remote video.
     *
     * @return The {@link VideoSink} used to display the remote video.
     */
    public VideoSink getRemoteVideoSink() {
        if(remoteVideo != null) {
            return remoteVideo.getVideoSink();
        }
        return null;
    }

	@Override
	public int convertY(int y) {
		// Flips to a bottom-up axis: with a height of 800, y = 100 becomes 700.
		return getHeight() - y;
	}

	@Override
	public Rect convertViewCoordinatesToOpenGLCoordinates(View view) {
		Rect ret = getViewCoordinatedRelativeToCanvas(view);
		int top = ret.top;
		// Top and bottom swap roles when flipped. With a height of 800, a rect from top 100 to
		// bottom 300 becomes top 500 and bottom 700.
		ret.top = getHeight() - ret.bottom;
		ret.bottom = getHeight() - top;
		return ret;
	}

	@Override
	public int getParentCanvasWidth() {
		// The canvas is the wrapped group, whose size is that of the rendered area.
		return this.view.getWidth();
	}

	@Override
	public int getParentCanvasHeight() {
		return this.view.getHeight();
	}

	@Override
	public Rect getViewCoordinatedRelativeToCanvas(View view) {
		Rect rect = new Rect();
        view.getDrawingRect(rect);
        // Maps the rect into the wrapped group's coordinates. The view must be a descendant of
        // that group, or Android throws IllegalArgumentException.
        this.view.offsetDescendantRectToMyCoords(view, rect);
        return rect;
	}
	
	@Override
	public void destroy() {
	    // Teardown is posted to the main looper because it changes the view hierarchy. It runs
	    // later, not before destroy returns.
	    Handler handler = new Handler(Looper.getMainLooper());
	    handler.post(new Runnable() {
            
            @Override
            public void run() {
                if(localVideo != null) {
                    localVideo.destroy();
                    localVideo = null;
                }
                if(remoteVideo != null) {
                    remoteVideo.destroy();
                    remoteVideo = null;
                }
                if(viewPlane != null) {
                    viewPlane.destroy();
                    viewPlane = null;
                }
                
                // The group must be detached from the wrapper before it can be added back to the
                // parent.
                wrapper.removeAllViews();
                OnionView.this.view.removeOnLayoutChangeListener(OnionView.this);
 
                // put the original view back where this view was, with the layout params it
                // handed over to this view
                int indexOfView = parent.indexOfChild(OnionView.this);
                // If this view is no longer in the parent, the group is not reinserted.
                if(indexOfView != -1) {
                    parent.removeViewAt(indexOfView);
                    parent.addView(OnionView.this.view, indexOfView, OnionView.this.getLayoutParams());
                }
                
                if(onion != null) {
                    onion.destroy();
                    onion = null;
                }
                if(planeViewGroup != null) {
                    planeViewGroup.destroy();
                    planeViewGroup = null;
                }
            }
        });
	}

	/**
	 * Sets whether the remote video ({@link VideoSurfaceStyle#FIXED}) is hidden.
	 *
	 * @param hidden True if remote video should be hidden, false otherwise.
	 */
	public void setRemoteVideoHidden(boolean hidden) {
		if (remoteVideo != null) {
			remoteVideo.setHidden(hidden);
		}
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
							   int oldRight, int oldBottom) {
		// Every layout of the wrapped group, including a position change, rebuilds all planes.
		buildPlanes();
	}
}

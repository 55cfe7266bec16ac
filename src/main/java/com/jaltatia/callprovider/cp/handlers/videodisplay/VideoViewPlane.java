package com.jaltatia.callprovider.cp.handlers.videodisplay;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.jaltatia.callprovider.cp.handlers.videodisplay.enums.VideoSurfaceStyle;
import com.jaltatia.callprovider.view.AbstractVideoSurfaceView;
import com.jaltatia.clientservices.media.gui.Destroyable;
import com.jaltatia.clientservices.media.gui.PipPlane;
import com.jaltatia.clientservices.media.gui.Plane;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoLayerRemote;
import com.jaltatia.clientservices.media.gui.VideoPlaneLocal;
import com.jaltatia.clientservices.media.gui.VideoPlaneRemote;
import com.jaltatia.clientservices.media.gui.VideoSink;

/**
 * Handles a local and remote views for a video surface (wrapping local and remote video Planes from Media Library)
 */
public class VideoViewPlane extends Plane implements Destroyable {

    private AbstractVideoSurfaceView surface;
    private VideoLayerLocal videoLayerLocal;
    private VideoPlaneLocal videoPlaneLocal;
    private VideoLayerRemote videoLayerRemote;
    private VideoPlaneRemote videoPlaneRemote;
	private OpenGLCoordinateMapper mapper;
	private boolean visible = true;
    private PipPlane.Corner configuredPipCorner = null;

    /**
     * Creates a model and a view for video surfaces.
     * 
     * @param videoSurface The surface view that will encapsulate the local and remote view.
     */
    public VideoViewPlane(AbstractVideoSurfaceView videoSurface, OpenGLCoordinateMapper mapper) {
        super();
        this.surface = videoSurface;
		this.mapper = mapper;
        // MOVABLE_CORNER builds only the local layer and plane, and FIXED builds only the remote
        // ones. Any other style leaves both null, so getVideoSink returns null.
        if(surface.getInternalVideoSurfaceStyle() == VideoSurfaceStyle.MOVABLE_CORNER) {
        	// locally transmitted video

        	videoLayerLocal = new VideoLayerLocal();
        	videoLayerLocal.setCornerRadius(videoSurface.getVideoCornerRadius());
        	videoLayerLocal.setBorderWidth(videoSurface.getVideoBorderWidth());
            videoPlaneLocal = new VideoPlaneLocal(videoSurface.getContext());
	        videoPlaneLocal.setLocalVideoLayer(videoLayerLocal);

        } else if(surface.getInternalVideoSurfaceStyle() == VideoSurfaceStyle.FIXED) {

        	videoLayerRemote = new VideoLayerRemote();
				videoPlaneRemote = new VideoPlaneRemote(videoSurface.getContext());
        	videoPlaneRemote.setRemoteVideoLayer(videoLayerRemote);
		} 
    }
    
    /**
     * Updates the planes after their corresponding surface changes position or size.
     * 
     * This method needs be called every time there is a layout change.
     */
    public void relayout() {
    	if(surface.getInternalVideoSurfaceStyle() == VideoSurfaceStyle.MOVABLE_CORNER) {
    		if(videoPlaneLocal != null) {
             // The local plane spans the whole canvas. The surface's width only sets the PiP
             // width, and its position is expressed through the chosen corner.
             videoPlaneLocal.setPipAbsWidth(surface.getWidth());
            videoPlaneLocal.setBounds(0, 0, mapper.getParentCanvasWidth(), mapper.getParentCanvasHeight());

            Rect viewInTLBR = mapper.getViewCoordinatedRelativeToCanvas(surface);

            // pick the corner of the canvas quadrant that holds the surface's center
            int centerX = viewInTLBR.left + (viewInTLBR.right-viewInTLBR.left)/2;
            int centerY= viewInTLBR.top + (viewInTLBR.bottom-viewInTLBR.top)/2;
            int middleX = mapper.getParentCanvasWidth()/2;
            int middleY = mapper.getParentCanvasHeight()/2;
            PipPlane.Corner corner;
            // View coordinates have y pointing down, so a smaller centerY means north. Example:
            // canvas 1000x800, surface x 100..300, y 600..750 gives center (200, 675) against
            // middle (500, 400), so SW. A center exactly on a middle line counts as east or south.
            if (centerY < middleY) {
                if (centerX < middleX){
                    corner = PipPlane.Corner.NW;
                }else {
                    corner = PipPlane.Corner.NE;
                }
            } else {
                if (centerX < middleX){
                    corner = PipPlane.Corner.SW;
                } else {
                    corner = PipPlane.Corner.SE;
                }
            }
            // configuredPipCorner starts null, so the first pass always sets a corner. After that,
            // setPipCorner is called only when the quadrant changes.
            if(!(corner).equals(configuredPipCorner)) {
                videoPlaneLocal.setPipCorner(corner);
                configuredPipCorner = corner;
            }
		}
    		if(videoPlaneRemote != null) {
            Rect rect = mapper.convertViewCoordinatesToOpenGLCoordinates(surface);
    		    videoPlaneRemote.setBounds(rect.left, rect.top, rect.width(), rect.height());
    		}
    	}
    	else if(surface.getInternalVideoSurfaceStyle() == VideoSurfaceStyle.FIXED) {
    	    // rect is in OpenGL coordinates, so rect.top is the distance of the surface's bottom
    	    // edge from the canvas bottom. Example: height 800, surface y 100..300 gives y 500,
    	    // height 200.
    	    Rect rect = mapper.convertViewCoordinatesToOpenGLCoordinates(surface);
    	    if(videoPlaneLocal != null) {
                videoPlaneLocal.setBounds(rect.left, rect.top, rect.width(), rect.height());
                videoPlaneLocal.setPipAbsWidth(rect.width());
    	    }
    		if(videoPlaneRemote != null) {
    		    videoPlaneRemote.setBounds(rect.left, rect.top, rect.width(), rect.height());
    		}
    	}
    }
    
    @Override
    public void destroy() {
        if(videoLayerLocal != null) {
            videoLayerLocal.destroy();
        }
        if(videoLayerRemote != null) {
            videoLayerRemote.destroy();
        }
    }
    
    /**
     * Prefers the local plane. Returns null when neither plane was built.
     */
    private Plane getPlane() {
	    if(videoPlaneLocal != null) {
	        return videoPlaneLocal;
	    }
	    return videoPlaneRemote;
    }
    
    @Override
    protected void onBoundsChanged() {
        relayout();
    }
    
    @Override
    protected void onPositionChanged() {
        relayout();
    }
    
    @Override
    protected void onRendererChanged() {
        getPlane().setRenderer(m_renderer);
    }
    
    @Override
    public void onSurfaceCreated() {
        getPlane().onSurfaceCreated();
    }
    
    @Override
    public void onSurfaceChanged(int width, int height) {
        getPlane().onSurfaceChanged(width, height);
    }
    
    @Override
    public void onDrawFrame(double elapsedSeconds) {
        // Local video is drawn regardless of visible.
        if(videoPlaneLocal != null) {
            videoPlaneLocal.onDrawFrame(elapsedSeconds);
        }
        
        if(videoPlaneRemote != null && visible) {
            videoPlaneRemote.onDrawFrame(elapsedSeconds);
        }
    }
    
    @Override
    public boolean onTouchEvent(double elapsedSeconds, MotionEvent e, int surfaceHeight) {
        return getPlane().onTouchEvent(elapsedSeconds, e, surfaceHeight);
    }

	/**
	 * Sets whether the video is hidden for this view plane.
	 * 
	 * Local video is hidden through {@link VideoPlaneLocal#setLocalVideoHidden(boolean)}; remote video is
	 * simply not drawn while hidden.
	 * 
	 * @param hidden True if the video should be hidden, false otherwise.
	 */
	public void setHidden(boolean hidden) {
		visible = !hidden;
		if(videoPlaneLocal != null) {
			videoPlaneLocal.setLocalVideoHidden(hidden);
		}
	}
    
    /**
     * Gets the video sink for this view plane.
     *
     * @return The {@link VideoSink} for displaying either the local video or remote video.
     */
    public VideoSink getVideoSink() {
        if(videoLayerLocal != null) {
            return videoLayerLocal;
        }
        else if(videoLayerRemote != null) {
            return videoLayerRemote;
        }
        return null;
    }
    
    @Override
    public boolean containsPoint(float x, float y) {
        return getPlane().containsPoint(x, y);
    }
}

/*
 * Mirrors an Android view into a BitmapPlane by drawing the view into one of two ARGB bitmaps and
 * handing the previously drawn one to the plane. Bounds come from the mapper in y-up coordinates,
 * and a new pair of bitmaps and a new BitmapPlane are built when the bounds change to a positive
 * size. Redraws are triggered by pre-draw, by visibility changes, by bounds updates and by a
 * follow-up about 50 ms after each redraw. A background executor polls for that follow-up and
 * posts it to the main thread. Touches are forwarded to the view, and destroy frees the bitmaps,
 * listeners and executor.
 */
package com.jaltatia.callprovider.cp.handlers.videodisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.jaltatia.clientservices.media.gui.BitmapPlane;
import com.jaltatia.clientservices.media.gui.Destroyable;
import com.jaltatia.clientservices.media.gui.Plane;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Extension of Plane, capable to present the contents of Android Views on the virtual plane.
 * Supports input events forwarding.
 */
public class ViewPlane extends Plane implements Destroyable, ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnPreDrawListener {

    private Bitmap bitmap1;
    /**
     * Current drawing target, always an alias of bitmap1 or bitmap2, like canvas for canvas1 or
     * canvas2.
     */
    private Bitmap bitmap;
    private Bitmap bitmap2;
    private Canvas canvas;
    private Canvas canvas1;
    private Canvas canvas2;
    private BitmapPlane bitmapPlane;
    private View view;
	private OpenGLCoordinateMapper mapper;
	private Context context;
    private int oldBoundsWidth = -1;
    private int oldBoundsHeight = -1;
    /**
     * Written on the main thread and read by the executor thread; -1 means no follow-up redraw is
     * pending.
     */
    private volatile long requiredRedrawTime = -1;
    private int oldVisibility;
    ScheduledExecutorService executor;

	/**
	 * Creates a new plane, representing the real view's position in virtual space.
	 *
	 * @param view of the rendered hierarchy. Use the root view element (e.g. the highest available group)
	 * @param context used to create the underlying bitmap plane
	 */
	public ViewPlane(View view, Context context, OpenGLCoordinateMapper mapper) {
		this.view = view;
		this.mapper = mapper;
		this.context = context;
		// The mapper and view must be assigned first, because updateBounds uses both.
		updateBounds();
		oldVisibility = view.getVisibility();
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);
		view.getViewTreeObserver().addOnPreDrawListener(this);
		// performs a follow-up redraw once a requested redraw time has passed
		executor = Executors.newSingleThreadScheduledExecutor();
		// First check after 100 ms, then every 50 ms. A redraw at 10000 ms sets 10050, and the
		// first tick after that posts doRedraw and clears the time.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				if (requiredRedrawTime != -1 && requiredRedrawTime < System.currentTimeMillis()) {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							requiredRedrawTime = -1;
							doRedraw();
						}
					});
				}
			}
		}, 100, 50, TimeUnit.MILLISECONDS);
	}

	public void updateBounds() {
		Rect viewCoordinates = mapper.convertViewCoordinatesToOpenGLCoordinates(view);
		// setBounds runs only on a real change, since a size change reallocates both bitmaps.
		if (m_boundsX != viewCoordinates.left || m_boundsY != viewCoordinates.top
				|| m_boundsWidth != viewCoordinates.width() || m_boundsHeight != viewCoordinates.height()) {
			setBounds(viewCoordinates.left, viewCoordinates.top, viewCoordinates.width(), viewCoordinates.height());
		}
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				ViewPlane.this.redraw();
			}
		});
    }

    /**
     * Requests the redraw of the view to the underlying bitmap.
     */
    public void redraw() {
		// Schedules the follow-up: doRedraw publishes the bitmap from the previous call, so this
		// latest drawing is shown only after one more redraw.
		requiredRedrawTime = System.currentTimeMillis() + 50;
		doRedraw();
    }

	private void doRedraw() {
        // canvas is null until bounds of positive size have allocated the buffers, so earlier
        // calls do nothing.
        if (canvas != null) {
            // Publishes the finished buffer, then switches to the other one, so the plane never
            // gets a bitmap that is being drawn into.
            bitmapPlane.setBitmap(bitmap);

            // swap to the other buffer for the next drawing
            if(canvas == canvas1) {
                canvas = canvas2;
                bitmap = bitmap2;
            }
            else {
                canvas = canvas1;
                bitmap = bitmap1;
            }

			// Clears to transparent first; a view that is not visible leaves an empty bitmap.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            if(isVisible()) {
                view.draw(canvas);
            }
        }

	}

	protected boolean isVisible() {
        return (view.getVisibility() == View.VISIBLE);
    }

    @Override
    protected synchronized void onBoundsChanged() {
		// A zero or negative size allocates nothing, since Bitmap.createBitmap rejects it.
		if(m_boundsWidth > 0 && m_boundsHeight > 0 && (m_boundsWidth != oldBoundsWidth || m_boundsHeight != oldBoundsHeight)) {
			cleanUpBitmapMemory();

			bitmapPlane = new BitmapPlane(context);
			bitmapPlane.setBounds(m_boundsX, m_boundsY, m_boundsWidth, m_boundsHeight);

			// Each buffer costs 4 bytes per pixel: at 1080 by 1920 that is about 8.3 MB, so about
			// 16.6 MB for the pair.
			bitmap1 = Bitmap.createBitmap(m_boundsWidth, m_boundsHeight, Bitmap.Config.ARGB_8888);
			bitmap2 = Bitmap.createBitmap(m_boundsWidth, m_boundsHeight, Bitmap.Config.ARGB_8888);
            bitmap = bitmap1;
			canvas1 = new Canvas(bitmap1);
			canvas2 = new Canvas(bitmap2);
            canvas = canvas1;

			bitmapPlane.setBitmap(bitmap);

			redraw();
		}
	}

	/**
	 * Shares the monitor with onBoundsChanged and onDrawFrame, so a frame is never drawn while the
	 * buffers are being replaced.
	 */
	private synchronized void cleanUpBitmapMemory() {
		if (bitmap1 != null) {
			bitmap1.recycle();
			bitmap1 = null;
		}
		if (bitmap2 != null) {
			bitmap2.recycle();
			bitmap2 = null;
		}
		// The bitmap and canvas on which the actual drawing happens are
		// references to bitmap1/2 and canvas1/2, so simply set them to null
		// to avoid any reference to previously recycled bitmaps.
		bitmap = null;
		// Canvases are dropped with the recycled bitmaps so that no alias points at freed pixels.
		canvas1 = null;
		canvas2 = null;
		canvas = null;
		if(bitmapPlane != null) {
		    bitmapPlane.setBitmap(null);
            bitmapPlane.destroy();
            bitmapPlane = null;
        }
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}

    @Override
    protected void onPositionChanged() {
        bitmapPlane.setPosition(m_boundsX, m_boundsY);
    }
    
    @Override
    protected void onRendererChanged() {
        if(bitmapPlane != null) {
            bitmapPlane.setRenderer(m_renderer);
        }
    }
    
    @Override
    public void onSurfaceCreated() {
        if(bitmapPlane != null) {
            bitmapPlane.onSurfaceCreated();
        }
    }
    
    @Override
    public void onSurfaceChanged(int width, int height) {
        if(bitmapPlane != null) {
            bitmapPlane.onSurfaceChanged(width, height);
        }
    }
    
    @Override
    public synchronized void onDrawFrame(double elapsedSeconds) {
        if (bitmapPlane != null && bitmap != null) {
            bitmapPlane.onDrawFrame(elapsedSeconds);
        }
    }
    
    @Override
    public boolean onTouchEvent(double elapsedSeconds, MotionEvent e, int surfaceHeight) {
        // The event is passed on with its coordinates unchanged.
        return view.dispatchTouchEvent(e);
    }
    
    @Override
    public void destroy() {
        cleanUpBitmapMemory();
		view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		view.getViewTreeObserver().removeOnPreDrawListener(this);
		// Stops the polling thread, so no follow-up redraws are posted after this.
		executor.shutdownNow();
    }

    @Override
    public void onGlobalLayout() {
        // Only visibility changes cause a redraw here; content changes come through onPreDraw.
        if(view.getVisibility() != oldVisibility) {
            oldVisibility = view.getVisibility();
            redraw();
        }
    }

	@Override
	public boolean onPreDraw() {
		redraw();
		// Returning true lets the current drawing pass go ahead.
		return true;
	}
}

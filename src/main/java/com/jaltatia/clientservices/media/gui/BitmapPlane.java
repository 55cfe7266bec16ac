package com.jaltatia.clientservices.media.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;

/**
 * The purpose of this class is to convert a BITMAP into a Plane so that it can
 * be used in conjunction with a PlaneRenderer and another Plane implementations
 * such as VideoPlane or CameraPlane. This class is most useful for displaying
 * static images, like PNG, JPEG, GIF, etc.
 */
public class BitmapPlane extends Plane implements Destroyable {

    /**
     * Read by the gesture callbacks on every tap or long press. A null listener still leaves those
     * gestures consumed.
     */
    protected BitmapPlaneListener m_bitmapPlaneListener;

    private PlaneGestureDetector m_planeGestureDetector;
    /**
     * The handler that claimed the current touch at ACTION_DOWN. It stays null for the whole
     * gesture if nothing claimed it.
     */
    private Touchable m_touchable = null;
    private PlaneGestureListener m_planeGestureListener = new PlaneGestureAdapter() {
        /**
         * Called when a touch has started interacting with the plane.
         *
         * @param event the event that started the touch.
         *
         * @return Returns true if the plane wants to continue to receive
         *         touch events until after ACTION_UP or ACTION_CANCEL.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true here is what lets onTouchEvent claim the gesture. Returning false
            // would drop every later event of this touch.
            return true;
        }
        /**
         * Called when a tap has been confirmed and a follow-up double tap was
         * not determined to have occurred.
         *
         * @param event the event that triggered the gesture.
         *
         * @return Returns true if the gesture was consumed.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // The tap is consumed whether or not a listener is set.
            if (m_bitmapPlaneListener != null) {
                m_bitmapPlaneListener.onBitmapPlaneSingleTap();
            }
            return true;
        }
        /**
         * Called when a double tap occurs.
         *
         * @param event the event that triggered the gesture.
         *
         * @return Returns true if the gesture was consumed.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (m_bitmapPlaneListener != null) {
                m_bitmapPlaneListener.onBitmapPlaneDoubleTap();
            }
            return true;
        }
        /**
         * Called when a long press occurs.
         *
         * @param event the event that triggered the gesture.
         */
        @Override
        public void onLongPress(MotionEvent event) {
            if (m_bitmapPlaneListener != null) {
                m_bitmapPlaneListener.onBitmapPlaneLongPress();
            }
        }
    };

    private BitmapLayer m_bitmapLayer = new BitmapLayer();
    /**
     * These stay 0 until a non-null bitmap is set, so the layer gets an empty size until then.
     */
    private int m_bitmapWidth = 0;
    private int m_bitmapHeight = 0;
    /**
     * Default placement is the top-left of the plane.
     */
    private int m_gravity = Gravity.START | Gravity.TOP;

    /**
     * Creates an instance of a BitmapPlane to wrap an Android BITMAP,
     * without gesture detection.
     */
    public BitmapPlane() {
    }

    /**
     * Creates an instance of a BitmapPlane to wrap an Android BITMAP.
     */
    public BitmapPlane(Context context) {
        // Only this constructor creates a detector. Without it, onTouchEvent refuses every touch.
        m_planeGestureDetector = new PlaneGestureDetector(context, m_planeGestureListener);
    }

    /**
     * @return The BitmapLayer used internally by the BitmapPlane. The
     * BitmapLayer provides additional functionality not available in the
     * BitmapPlane.
     */
    public BitmapLayer getBitmapLayer() {
        return m_bitmapLayer;
    }

    /**
     * Sets the BitmapPlaneListener for the BitmapPlane.
     *
     * @param bitmapPlaneListener The BitmapPlaneListener to be called when
     *                            events occur on the BITMAP.
     */
    public synchronized void setBitmapPlaneListener(BitmapPlaneListener bitmapPlaneListener) {
        m_bitmapPlaneListener = bitmapPlaneListener;
    }

    /**
     * Sets the BITMAP to be displayed.
     *
     * The aspect ratio and bitmap size are used to control how a BITMAP is drawn.
     *
     * @param bitmap Bitmap to be displayed.
     */
    public synchronized void setBitmap(Bitmap bitmap) {
        // A null bitmap keeps the previous dimensions, so the layer bounds do not change size.
        if (bitmap != null) {
            m_bitmapWidth = bitmap.getWidth();
            m_bitmapHeight = bitmap.getHeight();
        }

        m_bitmapLayer.setBitmap(bitmap);

        // The layer bounds depend on the bitmap size, so they are recomputed after every bitmap
        // change.
        setBitmapLayerBounds();
    }

    /**
     * Controls where the BITMAP is placed within the plane, using
     * {@link android.view.Gravity} constants.
     */
    public synchronized void setGravity(int gravity) {
        m_gravity = gravity;

        setBitmapLayerBounds();
    }

    /**
     * Frees all the resources being used by this Plane.
     */
    @Override
    public void destroy() {
        m_bitmapLayer.destroy();
    }

    /**
     * Called when the surface is created adjust the settings specific to the
     * current OpenGL surface.
     */
    @Override
    public synchronized void onSurfaceCreated() {
        m_bitmapLayer.onSurfaceCreated();
    }

    /**
     * Forwards the surface size change to the bitmap layer.
     */
    @Override
    public synchronized void onSurfaceChanged(int width, int height) {
        m_bitmapLayer.onSurfaceChanged(width, height);
    }

    /**
     * Draws the bitmap layer.
     */
    @Override
    public synchronized void onDrawFrame(double time) {
        m_bitmapLayer.onDrawFrame(time);
    }

    /**
     * Handles touch events on the plane.
     *
     * @param time Time in seconds of the event.
     * @param event MotionEvent to be processed by the PlaneGestureDetector.
     * @param height Height of the surface in pixels.
     *
     * @return Returns true if the touch event is consumed by the plane.
     */
    @Override
    public boolean onTouchEvent(double time, MotionEvent event, int height) {

        // Masking strips the pointer index, so secondary-pointer actions never match ACTION_DOWN.
        final int action = event.getActionMasked();

        // Only ACTION_DOWN decides who owns the gesture. Every later event goes to that owner or
        // is refused.
        if (action == MotionEvent.ACTION_DOWN) {
            if (m_planeGestureDetector != null
                    && m_planeGestureDetector.onTouchEvent(time, event, height)) {
                m_touchable = m_planeGestureDetector;
                return true;
            }
            else {
                m_touchable = null;
                return false;
            }
        }
        else {
            // With no owner, every event up to the next ACTION_DOWN is refused.
            return m_touchable != null && m_touchable.onTouchEvent(time, event, height);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected synchronized void onBoundsChanged() {
        setBitmapLayerBounds();
    }

    /** {@inheritDoc} */
    @Override
    protected synchronized void onPositionChanged() {
        setBitmapLayerBounds();
    }

    /** {@inheritDoc} */
    @Override
    protected synchronized void onRendererChanged() {
        // A null renderer only stores the null; nothing is removed from the old renderer here.
        if (m_renderer != null) {
            m_renderer.addRenderable(this);
        }
    }

    /**
     * Positions the bitmap layer within the plane bounds according to the
     * bitmap size and the gravity.
     */
    protected synchronized void setBitmapLayerBounds() {
        // Gravity.apply works in a container with a top-left origin, so the container starts at
        // 0,0 and the plane offset is added afterwards.
        Rect layerContainer = new Rect(0, 0, m_boundsWidth, m_boundsHeight);
        Rect layerBounds = new Rect();
        // Example: bounds 400x300 at (10,20), bitmap 100x50, START|TOP gives layerBounds
        // (0,0)-(100,50). The layer is then set at x 10, y 20+300-50 = 270, size 100x50.
        Gravity.apply(m_gravity, m_bitmapWidth, m_bitmapHeight,
                layerContainer, layerBounds);

        // Gravity works top-down, the layer bounds are bottom-up
        m_bitmapLayer.setBounds(
                m_boundsX + layerBounds.left,
                m_boundsY + m_boundsHeight - layerBounds.bottom,
                layerBounds.width(),
                layerBounds.height());
    }
}

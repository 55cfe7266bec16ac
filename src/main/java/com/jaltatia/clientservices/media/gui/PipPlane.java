package com.jaltatia.clientservices.media.gui;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Plane with functionality to display a Picture-in-Picture view.
 *
 */
public abstract class PipPlane extends Plane {

    /**
     * Defines the corners the picture-in-picture view may snap to.
     *
     * <pre>
     *           NW NE
     *           SW SE
     * </pre>
     */
    public enum Corner {
        /**
         * North-West Corner
         */
        NW,
        /**
         * North-East Corner
         */
        NE,
        /**
         * South-East Corner
         */
        SE,
        /**
         * South-West Corner
         */
        SW;
    }

    /**
     * While this is null, touches are not claimed and position updates are dropped.
     */
    private Positionable m_pip = null;
    private MultiTouchGestureDetector m_pipGestureDetector;
    /**
     * The view starts in the bottom-right corner.
     */
    private Corner m_pipCorner = Corner.SE;

    private MultiTouchGestureListener m_pipGestureListener = new MultiTouchGestureListener() {
        // Drag Snapshot
        private int m_pipDownX;
        // Offset of the finger from the PiP origin at touch-down. It keeps the same spot of the
        // view under the finger while dragging.
        private int m_pipDownY;
        private VelocityDetector m_velocityDetector = new VelocityDetector();

        // Scale Snapshot
        private int m_pipScaleWidth;
        private int m_pipScaleX;
        private int m_pipScaleY;

        /**
         * Called when the initial pointer has made touch contact with the screen.
         *
         * @param time the time since boot of the event in seconds.
         * @param x the initial x coordinate.
         * @param y the initial y coordinate.
         * @return Return true to indicate the event was consumed here.
         **/
        @Override
        public boolean onTouchDown(double time, float x, float y) {
            int eventX = (int) x;
            int eventY = (int) y;

            // A half-open hit test in bottom-up coordinates, because the detector has already
            // flipped y.
            if (m_pipX <= eventX && eventX < m_pipX + m_pipWidth
                    && m_pipY <= eventY && eventY < m_pipY + m_pipHeight) {
                m_pipDownX = eventX - m_pipX;
                m_pipDownY = eventY - m_pipY;

                // Start and cancel any animations
                m_velocityDetector.onTouchDown(time, x, y);
                cancelPipAnimation();
                return true;
            } else {
                // Returning false leaves the touch unclaimed, and onPipTouchEvent then returns
                // null.
                return false;
            }
        }

        /**
         * Called when the transformation initiated by onTouchDown has moved.
         *
         * @param time the time since boot of the event in seconds.
         * @param x the latest x coordinate.
         * @param y the latest y coordinate.
         **/
        @Override
        public void onTouchMove(double time, float x, float y) {
            m_velocityDetector.onTouchMove(time, x, y);

            // The new origin is the finger position minus the grab offset.
            int pipX = ((int) x) - m_pipDownX;
            int pipY = ((int) y) - m_pipDownY;

            dragPipPosition(pipX, pipY);
        }

        /**
         * Called when the last pointer has broken contact with the screen.
         *
         * @param time the time since boot of the event in seconds.
         * @param x the final x coordinate.
         * @param y the final y coordinate.
         **/
        @Override
        public void onTouchUp(double time, float x, float y) {
            m_velocityDetector.onTouchUp(time, x, y);

            int pipX = ((int) x) - m_pipDownX;
            int pipY = ((int) y) - m_pipDownY;

            // Velocities are truncated to whole pixels per second.
            int velocityX = (int) m_velocityDetector.getVelocityX();
            int velocityY = (int) m_velocityDetector.getVelocityY();

            animatePipPosition(time, pipX, pipY, velocityX, velocityY);
        }


        /**
         * Called when the transformation initiated by the onTouchDown has
         * been cancelled.
         *
         * @param time the time since boot of the event in seconds.
         **/
        @Override
        public void onTouchCancel(double time) {
            // With zero velocity, the view snaps to the corner nearest its current position.
            animatePipPosition(time, m_pipX, m_pipY, 0, 0);
        }

        /**
         * Called when tracking has transferred from the lifted active pointer
         * to the remaining pointer.
         *
         * @param time the time since boot of the event in seconds.
         * @param x the offset in x from the old pointer to the new one.
         * @param y the offset in y from the old pointer to the new one.
         **/
        @Override
        public void onTouchTransfer(double time, float x, float y) {
            // Transfer the new coordinate system into local PiP coordinates
            m_pipDownX += x;
            // Example: with a grab offset of (10,10) and the new pointer 50 px to the right, the
            // offset becomes (60,10), so the view does not jump.
            m_pipDownY += y;

            // Transfer the new coordinate system into velocity coordinates
            m_velocityDetector.onTouchTransfer(time, x, y);
        }

        /**
         * Called when two fingers have touched and are beginning to
         * determine scaling.
         *
         * @param time the time since boot of the event in seconds.
         */
        @Override
        public void onTouchScaleBegan(double time) {
            // These values are snapshotted so every scale step is computed from the pinch start
            // instead of compounding.
            m_pipScaleX = m_pipDownX;
            m_pipScaleY = m_pipDownY;
            m_pipScaleWidth = m_pipWidth;
        }

        /**
         * Called when two fingers have touched and are moving to determine
         * scaling.
         *
         * @param time the time since boot of the event in seconds.
         * @param factor the scaling factor.
         */
        @Override
        public void onTouchScaleChanged(double time, float factor) {
            // The width is clamped to the minimum and maximum. With the default equal limits of
            // 256, pinching changes nothing.
            setPipSize(Math.round(m_pipScaleWidth * factor));
            // Kept as the preferred width so a later setPipSize(aspect, min, max, margin) keeps
            // the size the user chose.
            m_pipPrefWidth = m_pipWidth;

            // The ratio uses the clamped width, not the raw factor. Example: start width 256,
            // offset (128,72), new width 384 gives ratio 1.5 and offset (192,108).
            float ratio = (float) m_pipWidth / m_pipScaleWidth;

            m_pipDownX = Math.round(m_pipScaleX * ratio);
            m_pipDownY = Math.round(m_pipScaleY * ratio);

            // The origin is unchanged here. The onTouchMove that follows repositions the view
            // using the rescaled offset.
            updatePipBounds();
        }

        /**
         * Called when a scaling transformation has ended.
         *
         * @param time the time since boot of the event in seconds.
         */
        @Override
        public void onTouchScaleEnded(double time) { }
    };

    /**
     * Animation duration for picture-in-picture.
     */
    protected final double m_pipAnimationDuration         = 0.5;

    /**
     * Animation for picture-in-picture.
     */
    protected PipAnimation m_pipAnimation                 = null;

    /**
     * X-coordinate for picture-in-picture.
     */
    protected int m_pipX                                  = 0;
    /**
     * Y-coordinate for picture-in-picture.
     */
    protected int m_pipY                                  = 0;

    /**
     * Aspect ratio for picture-in-picture.
     */
    protected float m_pipAspectRatio                      = 16f / 9f;
    /**
     * Minimum width for picture-in-picture.
     */
    protected int m_pipMinWidth                           = 256;
    /**
     * Maximum width for picture-in-picture.
     */
    protected int m_pipMaxWidth                           = 256;
    /**
     * Preferred width for picture-in-picture.
     */
    protected int m_pipPrefWidth                          = Integer.MAX_VALUE;

    /**
     * Current width for picture-in-picture.
     */
    protected int m_pipWidth                              = 256;
    /**
     * Current height for picture-in-picture.
     */
    protected int m_pipHeight                             = 144;

    /**
     * Margin for the size of picture-in-picture.
     */
    protected int m_pipMargin                             = 20;
    /**
     * Inset between the top of and the region and the top of picture-in-picture.
     */
    protected int m_pipInsetTop                           = 0;
    /**
     * Inset between the bottom of and the top of picture-in-picture.
     */
    protected int m_pipInsetBottom                        = 0;

    /**
     * Constructs a PipPlane.
     */
    public PipPlane() {
        // Field initializers run before this body, so the listener already exists here.
        m_pipGestureDetector = new MultiTouchGestureDetector(m_pipGestureListener);
    }

    /**
     * Handles touch events on picture-in-picture.
     *
     * @param time the time since boot of the event in seconds.
     * @param event the event received.
     * @param surfaceHeight the height of the touch surface.
     *
     * @return Returns the Touchable reference for a sub-Plane pip or the
     *         PipPlane's PipGestureDetector.
     */
    protected Touchable onPipTouchEvent(double time, MotionEvent event, int surfaceHeight) {
        // Stays null when neither a nested PiP nor this detector claims the touch.
        Touchable payload = null;

        if (m_pip != null) {
            // A nested PipPlane is asked first, so the innermost view wins where views overlap.
            if (m_pip instanceof PipPlane) {
                payload = ((PipPlane) m_pip).onPipTouchEvent(time, event, surfaceHeight);
            }

            // The detector sees the event only when no nested plane claimed it.
            if (payload == null && m_pipGestureDetector.onTouchEvent(time, event, surfaceHeight)) {
                payload = m_pipGestureDetector;
            }
        }

        return payload;
    }

    /**
     * Sets the picture-in-picture sub-plane.
     *
     * @param pip Positionable sub-plane within the current PipPlane.
     */
    protected synchronized void setPip(Positionable pip) {
        m_pip = pip;
    }

    /**
     * Sets the aspect ratio, size, and margin of the picture-in-picture view.
     *
     * @param aspectRatio New aspect ratio of the picture-in-picture view.
     * @param minimumWidth New minimum width of the picture-in-picture view.
     * @param maximumWidth New maximum width of the picture-in-picture view.
     * @param margin New margin for the size of picture-in-picture.
     */
    protected synchronized void setPipSize(float aspectRatio, int minimumWidth, int maximumWidth, int margin) {
        m_pipAspectRatio = aspectRatio;
        m_pipMinWidth = minimumWidth;
        m_pipMaxWidth = maximumWidth;
        m_pipMargin = margin;
        // The preferred width is reapplied under the new limits. Its initial MAX_VALUE yields the
        // maximum width. The position is not updated here.
        setPipSize(m_pipPrefWidth);
    }

    /**
     * @param width New width of the picture-in-picture view.
     */
    protected synchronized void setPipSize(int width) {
        // If min exceeds max, min wins. Example: min 256, max 512, width 1000 gives 512x288 at
        // 16:9.
        m_pipWidth = Math.max(m_pipMinWidth, Math.min(m_pipMaxWidth, width));
        m_pipHeight = Math.round(m_pipWidth / m_pipAspectRatio);
    }

    /**
     * Gets the current corner of the current picture-in-picture view.
     *
     * @return the Corner enum representing the current corner of the current
     * picture-in-picture view.
     */
    public synchronized Corner getPipCorner() {
        return m_pipCorner;
    }

    /**
     * Sets the picture-in-picture view to appear at a new corner.
     *
     * @param corner the Corner enum representing the new corner for the
     * movement of the picture-in-picture view.
     */
    public synchronized void setPipCorner(Corner corner) {
        // Setting the same corner again does nothing, not even a reposition.
        if (m_pipCorner != corner) {
            m_pipCorner = corner;

            setPipPosition();
            updatePipPosition();
        }
    }

    /**
     * Picks the corner nearest to the given position. The y-axis points up.
     *
     * @param x current x coordinate of the picture-in-picture view.
     * @param y current y coordinate of the picture-in-picture view.
     */
    protected synchronized void setPipCorner(int x, int y) {
        // The y axis points up, so a smaller y is south. The thresholds are the midpoints of the
        // allowed travel.
        boolean isSouth = y < getPipMidY();
        boolean isWest  = x < getPipMidX();

        m_pipCorner = isSouth ? (isWest ? Corner.SW : Corner.SE)
                : (isWest ? Corner.NW : Corner.NE);
    }

    /**
     * Moves the picture-in-picture view to its current corner, cancelling
     * any animation.
     */
    protected synchronized void setPipPosition() {
        // Clearing the animation stops a running one from overriding this snap.
        m_pipAnimation = null;

        // Starts at the SW corner, then moves along each axis as the corner requires.
        m_pipX = getPipMinX();
        m_pipY = getPipMinY();

        if (m_pipCorner == Corner.NE || m_pipCorner == Corner.SE) {
            m_pipX = getPipMaxX();
        }

        if (m_pipCorner == Corner.NE || m_pipCorner == Corner.NW) {
            m_pipY = getPipMaxY();
        }
    }

    /**
     * Sets the top inset, repositioning the view if it is in a north corner.
     *
     * @param insetTop New inset between the top of and the region and the top
     *                 of picture-in-picture.
     */
    public synchronized void setPipInsetTop(int insetTop) {
        if (m_pipInsetTop != insetTop) {
            m_pipInsetTop = insetTop;

            // The top inset bounds only north corners, so a view in a south corner stays put.
            if (m_pipCorner == Corner.NE || m_pipCorner == Corner.NW) {
                setPipPosition();
                updatePipPosition();
            }
        }
    }

    /**
     * Sets the bottom inset, repositioning the view if it is in a south corner.
     *
     * @param insetBottom New inset between the bottom of and the top of
     *                    picture-in-picture.
     */
    public synchronized void setPipInsetBottom(int insetBottom) {
        if (m_pipInsetBottom != insetBottom) {
            m_pipInsetBottom = insetBottom;

            if (m_pipCorner == Corner.SE || m_pipCorner == Corner.SW) {
                setPipPosition();
                updatePipPosition();
            }
        }
    }

    /**
     * Gets the minimum x-coordinate for picture-in-picture.
     *
     * @return x-coordinate of picture-in-picture.
     */
    private int getPipMinX() {
        return m_boundsX + m_pipMargin;
    }

    /**
     * Gets the minimum y-coordinate for picture-in-picture.
     *
     * @return y-coordinate of picture-in-picture.
     */
    private int getPipMinY() {
        return m_boundsY + m_pipMargin + m_pipInsetBottom;
    }

    /**
     * Gets the center x-coordinate for picture-in-picture.
     *
     * @return the center x-coordinate for picture-in-picture.
     */
    private int getPipMidX() {
        // Midpoint of the min and max x. Example: bounds at 0 and 1000 wide, PiP 256 wide, gives
        // (1000-256)/2 = 372.
        return m_boundsX + ((m_boundsWidth - m_pipWidth) / 2);
    }

    /**
     * Gets the center y-coordinate for picture-in-picture.
     *
     * @return the center y-coordinate for picture-in-picture.
     */
    private int getPipMidY() {
        // Midpoint of the min and max y. The margins cancel out, leaving half the difference of
        // the two insets.
        return m_boundsY + ((m_boundsHeight - m_pipHeight - m_pipInsetTop + m_pipInsetBottom) / 2);
    }

    /**
     * Gets the maximum x-coordinate for picture-in-picture.
     *
     * @return the maximum x-coordinate for picture-in-picture.
     */
    private int getPipMaxX() {
        return m_boundsX + m_boundsWidth - m_pipWidth - m_pipMargin;
    }

    /**
     * Gets the maximum y-coordinate for picture-in-picture.
     *
     * @return the maximum y-coordinate for picture-in-picture.
     */
    private int getPipMaxY() {
        return m_boundsY + m_boundsHeight - m_pipHeight - m_pipMargin - m_pipInsetTop;
    }

    /**
     * Updates the picture-in-picture view to be dragged by the touch listener.
     *
     * @param x x-coordinate of the picture-in-picture view.
     * @param y y-coordinate of the picture-in-picture view.
     */
    protected synchronized void dragPipPosition(int x, int y) {
        int minX = getPipMinX();
        int minY = getPipMinY();
        int maxX = getPipMaxX();
        int maxY = getPipMaxY();

        // If the plane is too small for the view, max falls below min and min wins.
        m_pipX = Math.max(minX, Math.min(x, maxX));
        m_pipY = Math.max(minY, Math.min(y, maxY));

        updatePipPosition();
    }

    /**
     * Animates the picture-in-picture view to be updated by the touch listener.
     *
     * @param time the time since boot of the event in seconds.
     * @param x x-coordinate of the picture-in-picture view.
     * @param y y-coordinate of the picture-in-picture view.
     * @param velocityX x-velocity of the picture-in-picture view.
     * @param velocityY y-velocity of the picture-in-picture view.
     */
    protected synchronized void animatePipPosition(double time, int x, int y, float velocityX, float velocityY) {
        int minX = getPipMinX();
        int minY = getPipMinY();
        int maxX = getPipMaxX();
        int maxY = getPipMaxY();

        // Given time (seconds), and units of touch velocity (pixels / second),
        // determine the pipX and pipY coordinates and the quad curve control
        // points.

        float travelX = (float) (velocityX * m_pipAnimationDuration);
        float travelY = (float) (velocityY * m_pipAnimationDuration);

        // Window the longest vector by the minimum value. The following
        // calculation will not exceed the min/max for either axis.

        float absTravelX = Math.abs(travelX);
        float absTravelY = Math.abs(travelY);

        // Both components are scaled by the same ratio, which keeps the direction while capping
        // the longer axis to its range. Example: range 700, travel (1000,400) gives (700,280).
        if (absTravelX > absTravelY) {
            int widthX = maxX - minX;
            if (widthX < absTravelX) {
                float ratio = widthX / absTravelX;
                travelX *= ratio;
                travelY *= ratio;
            }
        } else {
            int widthY = maxY - minY;
            if (widthY < absTravelY) {
                float ratio = widthY / absTravelY;
                travelX *= ratio;
                travelY *= ratio;
            }
        }

        // The curve starts from the current view position, which may differ from x,y because drags
        // were clamped.
        Point p0 = new Point(m_pipX, m_pipY);

        // Calculate the control point, clamped to the allowed area
        int p1MidX = x + (int) travelX;
        int p1MidY = y + (int) travelY;
        int p1X = Math.max(minX, Math.min(p1MidX, maxX));
        int p1Y = Math.max(minY, Math.min(p1MidY, maxY));
        Point p1 = new Point(p1X, p1Y);

        // Determine valid pip-corner to illustrate the next pip view (animation
        // will take care of the rest)
        setPipCorner(p1X, p1Y);
        // This must run before the animation is created, because setPipPosition clears
        // m_pipAnimation. It also moves m_pipX and m_pipY to the target.
        setPipPosition();

        Point p2 = new Point(m_pipX, m_pipY);

        // Nothing moves yet; updatePipAnimation moves the view on later frames.
        m_pipAnimation = new PipAnimation(m_pipAnimationDuration, time, p0, p1, p2);
    }

    /**
     * Cancels the current picture-in-picture animation invoked by the touch listener.
     */
    protected synchronized void cancelPipAnimation() {
        m_pipAnimation = null;
    }

    /**
     * Updates the current picture-in-picture animation invoked by the touch listener.
     *
     * @param time the time since boot of the event in seconds.
     */
    protected synchronized void updatePipAnimation(double time) {
        if (m_pipAnimation != null) {
            Point p = m_pipAnimation.getPosition(time);
            m_pipX = p.x;
            m_pipY = p.y;

            // isComplete turns true only on a call at or after the end time, which has just
            // delivered p2.
            if (m_pipAnimation.isComplete()) {
                m_pipAnimation = null;
            }

            // Only the position is pushed; the size is unchanged.
            updatePipPosition();
        }
    }

    /**
     * Updates the position of the picture-in-picture view.
     */
    protected synchronized void updatePipPosition() {
        if (m_pip != null) {
            m_pip.setPosition(m_pipX, m_pipY);
        }
    }

    /**
     * Updates the position and scale of the picture-in-picture view.
     */
    protected synchronized void updatePipBounds() {
        if (m_pip != null) {
            m_pip.setBounds(m_pipX, m_pipY, m_pipWidth, m_pipHeight);
        }
    }
}

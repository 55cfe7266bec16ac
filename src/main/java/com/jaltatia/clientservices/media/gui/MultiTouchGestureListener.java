package com.jaltatia.clientservices.media.gui;

/**
 * Receives the gestures found by a {@link MultiTouchGestureDetector}. Coordinates have a
 * bottom-up y axis; times are in seconds.
 */
public interface MultiTouchGestureListener {

    /**
     * The first pointer touched the surface.
     *
     * @return true to claim the gesture.
     */
    boolean onTouchDown(double time, float x, float y);

    /**
     * The active pointer moved.
     */
    void onTouchMove(double time, float x, float y);

    /**
     * The last pointer left the surface.
     */
    void onTouchUp(double time, float x, float y);

    /**
     * The gesture was cancelled.
     */
    void onTouchCancel(double time);

    /**
     * Tracking moved from the lifted active pointer to the remaining one.
     *
     * @param x The offset in x from the old pointer to the new one.
     * @param y The offset in y from the old pointer to the new one.
     */
    void onTouchTransfer(double time, float x, float y);

    /**
     * A second pointer touched and scaling begins.
     */
    void onTouchScaleBegan(double time);

    /**
     * @param factor The distance between the pointers divided by their distance when scaling began.
     */
    void onTouchScaleChanged(double time, float factor);

    /**
     * Scaling ended.
     */
    void onTouchScaleEnded(double time);
}

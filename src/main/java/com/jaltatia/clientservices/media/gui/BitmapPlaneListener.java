/*
 * Three gesture callbacks with no coordinates and no return value, so a handler cannot consume an
 * event.
 */
package com.jaltatia.clientservices.media.gui;

/**
 * Receives the gestures made on a {@link BitmapPlane}.
 */
public interface BitmapPlaneListener {

    void onBitmapPlaneSingleTap();

    void onBitmapPlaneDoubleTap();

    void onBitmapPlaneLongPress();
}

package com.jaltatia.clientservices.media.gui;

import android.view.MotionEvent;

/**
 * An object that handles touches on the GL surface.
 */
public interface Touchable {

    /**
     * @param time The time of the event in seconds, see {@link Plane#time()}.
     * @param event The touch event, in view coordinates.
     * @param height The height of the touch surface, used to flip y to a bottom-up origin.
     * @return true if the event was consumed.
     */
    boolean onTouchEvent(double time, MotionEvent event, int height);
}

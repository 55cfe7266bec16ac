package com.jaltatia.clientservices.media.gui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Receives the gestures found by a {@link PlaneGestureDetector}.
 */
public interface PlaneGestureListener
	extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	/**
	 * A scroll ended with the pointer lifted.
	 *
	 * @param e1 The down event that started the scroll.
	 * @param e2 The last move event of the scroll.
	 */
	void onScrollEnded(MotionEvent e1, MotionEvent e2);
}

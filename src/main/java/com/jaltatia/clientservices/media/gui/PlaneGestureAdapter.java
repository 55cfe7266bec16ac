/*
 * No-op implementation of every PlaneGestureListener callback. Each boolean handler returns false,
 * meaning the event is not consumed, and each void handler does nothing. Extend it and override
 * only the callbacks you need.
 */
package com.jaltatia.clientservices.media.gui;

import android.view.MotionEvent;

/**
 * A {@link PlaneGestureListener} that consumes nothing; subclasses override the gestures they
 * handle.
 */
public class PlaneGestureAdapter implements PlaneGestureListener
{
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false from every handler means callers treat each event as unhandled; a
		// subclass returns true from a handler to mark that event as consumed.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public void onScrollEnded(MotionEvent e1, MotionEvent e2) {
	}
}

/*
 * Adapts Android's GestureDetector to the Touchable interface, flips y so the origin is at the
 * bottom edge, and adds a callback for the end of a scroll. onTouchEvent feeds each event to the
 * detector. onScroll keeps copies of the scroll's first and latest events in ScrollingInfo, and a
 * later ACTION_UP passes them to onScrollEnded. A cancel, or a fling the listener consumes, drops
 * them without that call. All other gesture callbacks go straight to the listener, which also gets
 * double-tap callbacks from the detector.
 */
package com.jaltatia.clientservices.media.gui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class PlaneGestureDetector
	implements GestureDetector.OnGestureListener, Touchable
{
	final GestureDetector detector;
	final PlaneGestureListener listener;
	volatile ScrollingInfo scrollingInfo;

	public PlaneGestureDetector(Context context, PlaneGestureListener listener) {
		detector = new GestureDetector(context, this);
		detector.setOnDoubleTapListener(listener);
		this.listener = listener;
	}

	public void setIsLongpressEnabled(boolean isLongpressEnabled) {
		detector.setIsLongpressEnabled(isLongpressEnabled);
	}

	public boolean isLongpressEnabled() {
		return detector.isLongpressEnabled();
	}

	@Override
	public boolean onTouchEvent(double time, MotionEvent event, int height) {
		float x = event.getX();
		float y = event.getY();
		// For example, with height 1000, a touch at y=100 reaches the detector as y=900. The
		// location is restored afterwards, so anything else that reads this event sees the
		// original coordinates.
		event.setLocation(x, height - y);
		boolean consumed = detector.onTouchEvent(event);
		event.setLocation(x, y);
		// This runs after the detector has handled the event, so onScroll or onFling for this same
		// event has already updated or cleared scrollingInfo.
		if (scrollingInfo != null) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				listener.onScrollEnded(scrollingInfo.event1, scrollingInfo.event2);
				scrollingInfo.recycle();
				scrollingInfo = null;
			} else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				scrollingInfo.recycle();
				scrollingInfo = null;
			}
		}
		return consumed;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return listener.onDown(e);
	}

	@Override
	public void onShowPress(MotionEvent e) {
		listener.onShowPress(e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return listener.onSingleTapUp(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (scrollingInfo == null) {
			scrollingInfo = new ScrollingInfo(e1, e2);
		} else {
			scrollingInfo.update(e2);
		}
		return listener.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		listener.onLongPress(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean consumed = listener.onFling(e1, e2, velocityX, velocityY);

		// If a fling event is consumed, clearing the scrolling info to not handle
		// following ACTION_UP event in onTouchEvent().
		if (consumed && scrollingInfo != null) {
			scrollingInfo.recycle();
			scrollingInfo = null;
		}

		return consumed;
	}

	/**
	 * Holds copies made with MotionEvent.obtain so they stay usable after the callback returns.
	 * Each copy is recycled when it is replaced or dropped.
	 */
	class ScrollingInfo {
		MotionEvent event1;
		MotionEvent event2;
		ScrollingInfo(MotionEvent event1, MotionEvent event2) {
			this.event1 = MotionEvent.obtain(event1);
			this.event2 = MotionEvent.obtain(event2);
		}
		/**
		 * event1 stays the scroll's first event; only the latest event is replaced, and the old
		 * copy is recycled.
		 */
		void update(MotionEvent event2) {
			this.event2.recycle();
			this.event2 = MotionEvent.obtain(event2);
		}
		void recycle() {
			event1.recycle();
			event2.recycle();
		}
	}
}

/*
 * Turns raw Android touch events into one-finger drag and two-finger pinch callbacks on a
 * MultiTouchGestureListener, with y flipped so the origin is at the bottom of the surface. It
 * follows one active pointer by id for down, move, transfer and up, and a second pointer whose
 * distance to the active one drives the scale factor. When the active pointer lifts first,
 * tracking moves to a remaining pointer and the offset between them is reported so the listener
 * can keep its drag anchor.
 */
package com.jaltatia.clientservices.media.gui;

import android.view.MotionEvent;

/**
 * Gesture detector for multiple-pointer interactions.
 */
public class MultiTouchGestureDetector implements Touchable {

    /**
     * Sentinel meaning no pointer is tracked; Android pointer ids are never negative.
     */
    private static final int INVALID_POINTER_ID = -1;
    private MultiTouchGestureListener m_listener;
    private int m_activePointerId = INVALID_POINTER_ID;
    private int m_secondPointerId = INVALID_POINTER_ID;
    /**
     * Distance in pixels between the two pointers when the second went down, used as the divisor
     * for every later scale factor.
     */
    private float m_hypot;

    /**
     * Constructs a MultiTouchGestureDetector.
     */
    public MultiTouchGestureDetector(MultiTouchGestureListener listener) {
        m_listener = listener;
    }

    /**
     * Processes touch events.
     *
     * @param time The time since boot of the event in seconds.
     * @param event The touch event to be processed.
     * @param height The height of the touch surface.
     * @return Returns true if the event was consumed by the gesture detector.
     */
    @Override
    public boolean onTouchEvent(double time, MotionEvent event, int height) {

        // Only ACTION_DOWN can return false, when the listener declines the touch; every later
        // event reports it as consumed.
        boolean consumed = true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                {
                    int actionIndex = event.getActionIndex();

                    float xDown = event.getX(actionIndex);
                    float yDown = event.getY(actionIndex);

                    m_activePointerId = event.getPointerId(actionIndex);
                    m_secondPointerId = INVALID_POINTER_ID;

                    // Y is converted to bottom-up, so with height 1000 a touch at y 200 is
                    // reported as 800.
                    consumed = m_listener.onTouchDown(time, xDown, height - yDown);
                    break;
                }
            case MotionEvent.ACTION_MOVE:
                {
                    // The index is looked up from the id on each event because pointer indices
                    // shift as other pointers go down or up.
                    int pointerIndex = event.findPointerIndex(m_activePointerId);

                    float x = event.getX(pointerIndex);
                    float y = event.getY(pointerIndex);

                    if (m_secondPointerId != INVALID_POINTER_ID) {
                        int scalePointerIndex = event.findPointerIndex(m_secondPointerId);

                        float scaleDx = event.getX(scalePointerIndex) - x;
                        float scaleDy = event.getY(scalePointerIndex) - y;

                        float hypot = (float) Math.hypot(scaleDx, scaleDy);
                        // Ratio to the starting distance, so pointers that began 100 px apart and
                        // are now 150 px apart give a factor of 1.5.
                        float factor = hypot / m_hypot;

                        m_listener.onTouchScaleChanged(time, factor);
                    }

                    // The move is reported after any scale change and always uses the active
                    // pointer.
                    m_listener.onTouchMove(time, x, height - y);
                    break;
                }
            case MotionEvent.ACTION_CANCEL:
                {
                    m_listener.onTouchCancel(time);
                    break;
                }
            case MotionEvent.ACTION_UP:
                {
                    int pointerIndex = event.findPointerIndex(m_activePointerId);

                    float x = event.getX(pointerIndex);
                    float y = event.getY(pointerIndex);

                    if (m_secondPointerId != INVALID_POINTER_ID) {
                        // Scaling ends before onTouchUp so the listener sees the pinch close
                        // before the drag finishes.
                        m_secondPointerId = INVALID_POINTER_ID;

                        m_listener.onTouchScaleEnded(time);
                    }

                    m_listener.onTouchUp(time, x, height - y);
                    break;
                }
            case MotionEvent.ACTION_POINTER_DOWN:
                {
                    // Only the first extra pointer starts a pinch; any further pointers are
                    // ignored while one is tracked.
                    if (m_secondPointerId == INVALID_POINTER_ID) {
                        int scaleActionIndex = event.getActionIndex();
                        int scalePointerId = event.getPointerId(scaleActionIndex);
                        int scalePointerIndex = event.findPointerIndex(m_activePointerId);

                        float x = event.getX(scaleActionIndex);
                        float y = event.getY(scaleActionIndex);

                        float px = event.getX(scalePointerIndex);
                        float py = event.getY(scalePointerIndex);

                        float dx = x - px;
                        float dy = y - py;

                        m_hypot = (float) Math.hypot(dx, dy);
                        m_secondPointerId = scalePointerId;

                        m_listener.onTouchScaleBegan(time);
                    }
                    break;
                }
            case MotionEvent.ACTION_POINTER_UP:
                {
                    int actionIndex = event.getActionIndex();
                    int pointerId = event.getPointerId(actionIndex);

                    if (m_activePointerId == pointerId) {
                        // The remaining pointer is taken from whichever of indices 0 and 1 did not
                        // lift.
                        int newPointerIndex = actionIndex == 0 ? 1 : 0;

                        float x = event.getX(actionIndex);
                        float y = event.getY(actionIndex);

                        float newX = event.getX(newPointerIndex);
                        float newY = event.getY(newPointerIndex);

                        float dx = newX - x;
                        float dy = newY - y;

                        m_activePointerId = event.getPointerId(newPointerIndex);

                        // The offset runs from the lifted pointer to the new one, with y negated
                        // to match the bottom-up axis.
                        m_listener.onTouchTransfer(time, dx, -dy);
                    }

                    // Scaling ends either when the second pointer lifts or when it has just become
                    // the active pointer, as then only one tracked pointer remains.
                    if (m_secondPointerId == pointerId || m_secondPointerId == m_activePointerId) {
                        m_secondPointerId = INVALID_POINTER_ID;

                        m_listener.onTouchScaleEnded(time);
                    }
                    break;
                }
            default:
                break;
        }

        return consumed;
    }
}

/*
 * Estimates a dragging pointer's velocity in pixels per second from only its last two samples.
 * onTouchDown resets the shared time, position and velocity; each onTouchMove divides the step
 * since the stored sample by the time between them; onTouchUp either adds the final step or zeroes
 * the velocity if the pointer sat still too long. All methods read and overwrite the same stored
 * sample, so calls must follow the touch order, starting with onTouchDown.
 */
package com.jaltatia.clientservices.media.gui;

/**
 * Measures the velocity of a dragging pointer from its latest two positions, in pixels per
 * second.
 */
public class VelocityDetector {

    /** Seconds without movement after which a pointer counts as resting (as Android's VelocityTracker). */
    private static final double RESTING_TIME = 0.04;

    private double m_time;
    private float m_x;
    private float m_y;
    private float m_velocityX = 0f;
    private float m_velocityY = 0f;

    /**
     * Starts a new measurement at the touch-down position.
     */
    public void onTouchDown(double time, float x, float y) {
        m_time = time;
        m_x = x;
        m_y = y;
        m_velocityX = 0f;
        m_velocityY = 0f;
    }

    /**
     * Updates the velocity from the previous position.
     */
    public void onTouchMove(double time, float x, float y) {
        double elapsed = time - m_time;
        // Events with the same time stamp keep the previous velocity.
        if (elapsed > 0.0) {
            // Example: moving from (100, 50) at 1.00 s to (130, 50) at 1.02 s gives 30 / 0.02 =
            // 1500 px/s in x and 0 in y.
            m_velocityX = (float) ((x - m_x) / elapsed);
            m_velocityY = (float) ((y - m_y) / elapsed);
        }
        m_time = time;
        m_x = x;
        m_y = y;
    }

    /**
     * Takes the final position into account. A release at the last position keeps the velocity
     * of the last movement, unless the pointer rested there longer than RESTING_TIME.
     */
    public void onTouchUp(double time, float x, float y) {
        if (x != m_x || y != m_y) {
            onTouchMove(time, x, y);
        } else if (time - m_time > RESTING_TIME) {
            m_velocityX = 0f;
            m_velocityY = 0f;
        }
    }

    /**
     * Moves the last position by the offset from the old pointer to the new one, so the
     * transfer does not count as movement.
     */
    public void onTouchTransfer(double time, float x, float y) {
        // Only the stored position shifts; the time and velocity stay, so the next move is
        // measured from the shifted point.
        m_x += x;
        m_y += y;
    }

    public float getVelocityX() {
        return m_velocityX;
    }

    public float getVelocityY() {
        return m_velocityY;
    }
}

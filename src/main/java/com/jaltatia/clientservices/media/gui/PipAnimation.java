package com.jaltatia.clientservices.media.gui;

import android.graphics.Point;

/**
 * Represents PiP animations.
 *
 */
public class PipAnimation {

    private double m_duration;
    private double m_time;
    private Point m_p0;
    private Point m_p1;
    private Point m_p2;
    /**
     * Set only by getPosition once the end time is reached, and never cleared.
     */
    private boolean m_isComplete = false;

    /**
     * Constructs a PipAnimation.
     *
     * @param duration The duration of the animation in seconds.
     * @param time The start time of the animation in seconds.
     * @param p0 The start position of the animation.
     * @param p1 The control point of the animation.
     * @param p2 The end position of the animation.
     */
    public PipAnimation(double duration, double time, Point p0, Point p1, Point p2) {
        m_duration = duration;
        m_time = time;
        m_p0 = p0;
        m_p1 = p1;
        m_p2 = p2;
    }

    /**
     * Checks if the animation is complete.
     *
     * @return Returns true if the animation is complete.
     */
    public boolean isComplete() {
        return m_isComplete;
    }

    /**
     * Gets the current position of the animation.
     *
     * @param time The current time of the animation in seconds.
     * @return Returns the current point of the animation.
     */
    public Point getPosition(double time) {
        double animationTime = time - m_time;
        // Before the start time, the animation holds the start position.
        if (animationTime < 0.0) {
            // START
            return m_p0;
        }
        else if (animationTime < m_duration) {
            // DRAW
            double percentage = animationTime / m_duration;
            return solveQuadCurve((float) percentage);
        }
        else {
            // END
            m_isComplete = true;
            // The end is reached once elapsed time is at least the duration, so a zero duration
            // jumps straight to p2.
            return m_p2;
        }
    }

    /**
     * Gets the quad curve coordinates for animating the PiP view from one
     * corner to another.
     */
    private Point solveQuadCurve(float t) {
        // These are quadratic Bezier weights and always sum to 1. At t 0.5 they are 0.25, 0.5 and
        // 0.25, so x values 0, 100, 0 give 50.
        float it = 1.0f - t;
        float w0 = it * it;
        float w1 = 2.0f * it * t;
        float w2 = t * t;

        return new Point(Math.round(m_p0.x * w0 + m_p1.x * w1 + m_p2.x * w2),
                Math.round(m_p0.y * w0 + m_p1.y * w1 + m_p2.y * w2));
    }
}

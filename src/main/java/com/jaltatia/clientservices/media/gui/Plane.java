package com.jaltatia.clientservices.media.gui;

/**
 * Abstract class that defines generic plane to be used with the plane renderer.
 */
public abstract class Plane implements Positionable, Renderable, Touchable {

    /**
     * Aspect ratio of the current bounds of the plane.
     */
    protected float        m_boundsAspectRatio         = 1f;
    /**
     * Current x-coordinate of the plane.
     */
    protected int          m_boundsX                   = 0;
    /**
     * Current y-coordinate of the plane.
     */
    protected int          m_boundsY                   = 0;
    /**
     * Current width of the plane.
     */
    protected int          m_boundsWidth               = 0;
    /**
     * Current height of the plane.
     */
    protected int          m_boundsHeight              = 0;

    /**
     * Renderer for the plane.
     */
    protected PlaneRenderer  m_renderer                    = null;

    /**
     * Checks if a point is contained within this Plane using its bounding box.
     *
     * @param x point coordinate.
     * @param y point coordinate.
     * @return Returns true if the point is inclusively contained between the
     *         minimum and maximum boundaries.
     */
    public boolean containsPoint(float x, float y) {
        // Both edges are inclusive, unlike the half-open PiP hit test.
        return m_boundsX <= x && x <= m_boundsX + m_boundsWidth
                && m_boundsY <= y && y <= m_boundsY + m_boundsHeight;
    }

    /**
     * Callback for when the bounds of the Plane are changed.
     */
    protected abstract void onBoundsChanged();

    /** {@inheritDoc} */
    @Override
    public synchronized void setBounds(int x, int y, int width, int height) {
        // A zero height yields an infinite or NaN ratio from float division.
        m_boundsAspectRatio = width / (float) height;

        m_boundsX = x;
        m_boundsY = y;
        m_boundsWidth = width;
        m_boundsHeight = height;

        // The callback runs after all fields are set, so subclasses see consistent bounds.
        onBoundsChanged();
    }

    /**
     * Callback for when the position of the Plane is changed.
     */
    protected abstract void onPositionChanged();

    /** {@inheritDoc} */
    @Override
    public synchronized void setPosition(int x, int y) {
        // Size and aspect ratio are left unchanged.
        m_boundsX = x;
        m_boundsY = y;

        onPositionChanged();
    }

    /**
     * Has no effect.
     */
    @Deprecated
    public void setVisibility(boolean visible) {
    }

    /**
     * Callback for when the Renderer of the Plane is changed.
     */
    protected abstract void onRendererChanged();

    /**
     * Sets the renderer for the plane.
     *
     * @param renderer reference to the PlaneRenderer.
     */
    public synchronized void setRenderer(PlaneRenderer renderer) {
        m_renderer = renderer;

        // The callback runs even when the renderer is null or the same as before.
        onRendererChanged();
    }

    /**
     * Provides one common time stamp to all Renderable objects.
     *
     * @return The current monotonic time in seconds.
     */
    public static double time() {
        // nanoTime has an arbitrary origin, so only differences between these values are
        // meaningful. Example: 1500000000 ns is 1.5 s.
        return System.nanoTime() / 1000000000.0;
    }
}

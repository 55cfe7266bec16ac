package com.jaltatia.clientservices.media.gui;

/**
 * An object drawn by the {@link PlaneRenderer} on the GL thread.
 */
public interface Renderable {

    /**
     * The GL surface was created; GL resources must be created again.
     */
    void onSurfaceCreated();

    /**
     * The GL surface changed size.
     */
    void onSurfaceChanged(int width, int height);

    /**
     * Draws one frame.
     *
     * @param time The time of the frame in seconds, see {@link Plane#time()}.
     */
    void onDrawFrame(double time);
}

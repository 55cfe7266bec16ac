/*
 * Local video display whose settings and drawing all live in native code. The constructor creates
 * the native layer; the plane that owns it then forwards bounds, GL surface events and frames to
 * the native methods, while the layer receives its frames as the VideoSink it extends.
 */
package com.jaltatia.clientservices.media.gui;

/**
 * Displays the local (camera) video. The media engine draws the frames it receives as a sink
 * with GL, within the bounds set here.
 */
public class VideoLayerLocal extends VideoSink implements Positionable, Renderable {

    /**
     * Creates the native layer.
     */
    public VideoLayerLocal() {
        // Runs in the constructor so the native layer exists before any setter or draw call
        // reaches it.
        createNativeObject();
    }

    private native void createNativeObject();

    /**
     * Marks the next frames as coming from another camera, so the layer turns the picture over
     * to the new camera's orientation.
     */
    public native void setRotated();

    /**
     * @param mirrored true to show the picture mirrored, as for a front camera.
     */
    public native void setMirrored(boolean mirrored);

    /**
     * @param radius Radius of the rounded corners in pixels.
     */
    public native void setCornerRadius(int radius);

    /**
     * @param width Width of the border in pixels.
     */
    public native void setBorderWidth(int width);

    @Override
    public native void setBounds(int x, int y, int width, int height);

    @Override
    public native void setPosition(int x, int y);

    @Override
    public native void onSurfaceCreated();

    @Override
    public native void onSurfaceChanged(int width, int height);

    @Override
    public native void onDrawFrame(double time);
}

/*
 * Remote video display kept entirely in native code: construction creates the native layer, the
 * owning plane passes its bounds and GL surface callbacks straight to the native methods, and
 * frames arrive through the VideoSink it extends.
 */
package com.jaltatia.clientservices.media.gui;

/**
 * Displays the remote (received) video. The media engine draws the frames it receives as a sink
 * with GL, within the bounds set here.
 */
public class VideoLayerRemote extends VideoSink implements Positionable, Renderable {

    /**
     * Creates the native layer.
     */
    public VideoLayerRemote() {
        createNativeObject();
    }

    private native void createNativeObject();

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

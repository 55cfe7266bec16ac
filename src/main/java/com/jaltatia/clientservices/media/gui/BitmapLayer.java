/*
 * Java wrapper for a native layer that draws one bitmap. Callers set a bitmap and either bounds or
 * a position, and the GL renderer drives onSurfaceCreated, onSurfaceChanged and onDrawFrame. Every
 * method is native, so all state lives in the core object that the constructor creates.
 */
package com.jaltatia.clientservices.media.gui;

import android.graphics.Bitmap;

/**
 * Draws a Bitmap as a GL texture within its bounds. The media engine uploads the bitmap and
 * draws it on the GL thread.
 */
public class BitmapLayer extends NativeObject implements Positionable, Renderable {

    /**
     * Creates the native layer.
     */
    public BitmapLayer() {
        // Must run before any native method is called on this layer.
        createNativeObject();
    }

    private native void createNativeObject();

    /**
     * @param bitmap The bitmap to draw, or null to draw nothing.
     */
    public native void setBitmap(Bitmap bitmap);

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

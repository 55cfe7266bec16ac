package com.jaltatia.clientservices.media.gui;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native media engine's local video layer (VideoLayerLocal's natives): it keeps
 * the bounds, mirroring and camera switches it is given, the surface size, and counts the frames
 * it is asked to draw.
 */
@Implements(VideoLayerLocal.class)
public class ShadowVideoLayerLocal {

    private int mX, mY, mWidth, mHeight;
    private boolean mMirrored;
    private int mRotatedCount;
    private int mSurfaceWidth, mSurfaceHeight;
    private int mDrawnFrames;

    @Implementation
    protected void setBounds(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    @Implementation
    protected void setPosition(int x, int y) {
        mX = x;
        mY = y;
    }

    @Implementation
    protected void setMirrored(boolean mirrored) {
        mMirrored = mirrored;
    }

    @Implementation
    protected void setRotated() {
        mRotatedCount++;
    }

    @Implementation
    protected void onSurfaceChanged(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    @Implementation
    protected void onDrawFrame(double time) {
        mDrawnFrames++;
    }

    public int getX() { return mX; }
    public int getY() { return mY; }
    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }
    public boolean isMirrored() { return mMirrored; }
    public int getRotatedCount() { return mRotatedCount; }
    public int getSurfaceWidth() { return mSurfaceWidth; }
    public int getSurfaceHeight() { return mSurfaceHeight; }
    public int getDrawnFrames() { return mDrawnFrames; }
}

package com.jaltatia.clientservices.media.capture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native core's video capture source (VideoCaptureSource's natives): it keeps
 * the input and output formats the capturer sets, the device rotation, and the frames handed to
 * it (how many, and the latest one with its format and time).
 */
@Implements(VideoCaptureSource.class)
public class ShadowVideoCaptureSource {

    private int mInputFormat, mInputWidth, mInputHeight;
    private int mOutputFormat, mOutputWidth, mOutputHeight;
    private boolean mOutputRotate, mOutputScale;
    /**
     * Both rotations read -1 until setVideoDeviceRotation is called.
     */
    private int mDeviceRotation = -1, mSensorRotation = -1;
    private int mFrameCount;
    private int mLastFrameFormat;
    private byte[] mLastFrame;
    private long mLastFrameTime;

    @Implementation
    protected void setVideoInputFormat(int format, int width, int height) {
        mInputFormat = format;
        mInputWidth = width;
        mInputHeight = height;
    }

    @Implementation
    protected void setVideoOutputFormat(int format, int width, int height, boolean rotate, boolean scale) {
        mOutputFormat = format;
        mOutputWidth = width;
        mOutputHeight = height;
        mOutputRotate = rotate;
        mOutputScale = scale;
    }

    @Implementation
    protected synchronized void handleVideoFrameBuffer(int format, byte[] buffer, long time) {
        mFrameCount++;
        mLastFrameFormat = format;
        // The buffer is copied, so the caller can reuse it without changing the kept frame.
        mLastFrame = buffer.clone();
        mLastFrameTime = time;
    }

    @Implementation
    protected synchronized void handleVideoFramePlanes(int format,
            ByteBuffer yPlane, int yRowStride, int yPixelStride,
            ByteBuffer uPlane, int uRowStride, int uPixelStride,
            ByteBuffer vPlane, int vRowStride, int vPixelStride, long timestampNs) {
        mFrameCount++;
        mLastFrameFormat = format;
        // Only the Y plane's remaining bytes are kept as the last frame; the U and V planes and
        // all strides are ignored here.
        mLastFrame = new byte[yPlane.remaining()];
        yPlane.duplicate().get(mLastFrame);
        mLastFrameTime = timestampNs;
    }

    @Implementation
    protected void setVideoDeviceRotation(int deviceRotation, int sensorRotation) {
        mDeviceRotation = deviceRotation;
        mSensorRotation = sensorRotation;
    }

    public int getInputFormat() { return mInputFormat; }
    public int getInputWidth() { return mInputWidth; }
    public int getInputHeight() { return mInputHeight; }
    public int getOutputFormat() { return mOutputFormat; }
    public int getOutputWidth() { return mOutputWidth; }
    public int getOutputHeight() { return mOutputHeight; }
    public boolean isOutputRotate() { return mOutputRotate; }
    public boolean isOutputScale() { return mOutputScale; }
    public int getDeviceRotation() { return mDeviceRotation; }
    public int getSensorRotation() { return mSensorRotation; }
    public synchronized int getFrameCount() { return mFrameCount; }
    public synchronized int getLastFrameFormat() { return mLastFrameFormat; }
    public synchronized byte[] getLastFrame() { return mLastFrame; }
    public synchronized long getLastFrameTime() { return mLastFrameTime; }
}

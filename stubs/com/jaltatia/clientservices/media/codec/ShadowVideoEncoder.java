package com.jaltatia.clientservices.media.codec;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native core's side of VideoEncoder: it keeps the format the encoder reports,
 * fills each input buffer the encoder asks for with the next raw frame the core holds (frames are
 * given with {@link #offerFrame}), and keeps every encoded output buffer it is handed.
 */
@Implements(VideoEncoder.class)
public class ShadowVideoEncoder {

    private final ArrayDeque<byte[]> mPendingFrames = new ArrayDeque<>();
    private final List<byte[]> mOutputs = new ArrayList<>();
    private long mPresentationTimeUs;
    private String mFormat;
    private int mWidth, mHeight, mBitRate, mFrameRate, mProfile, mLevel;
    private int mInputColor, mInputWidth, mInputHeight;

    @Implementation
    protected void handleFormatChange(String format, int width, int height, int bitRate, int frameRate, int profile, int level) {
        mFormat = format;
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
        mFrameRate = frameRate;
        mProfile = profile;
        mLevel = level;
    }

    @Implementation
    protected void handleInputBuffer(int nColor, int nWidth, int nHeight, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        mInputColor = nColor;
        mInputWidth = nWidth;
        mInputHeight = nHeight;
        byte[] frame = mPendingFrames.poll();
        int size = 0;
        if (frame != null) {
            buffer.clear();
            buffer.put(frame);
            size = frame.length;
        }
        // The buffer is stamped with the current time before it advances: at 30 fps the step is
        // 33333 us. Before any format change the rate is 0, so max(1, 0) makes each step 1 second.
        info.set(0, size, mPresentationTimeUs, 0);
        // One frame period at the reported frame rate.
        mPresentationTimeUs += 1000000L / Math.max(1, mFrameRate);
    }

    @Implementation
    protected void handleOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] data = new byte[info.size];
        ByteBuffer src = buffer.duplicate();
        src.position(info.offset);
        src.get(data);
        mOutputs.add(data);
    }

    /** Gives the core a raw frame for the encoder's next input buffer. */
    public void offerFrame(byte[] frame) { mPendingFrames.add(frame); }

    public List<byte[]> getOutputs() { return mOutputs; }
    public String getFormat() { return mFormat; }
    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }
    public int getBitRate() { return mBitRate; }
    public int getFrameRate() { return mFrameRate; }
    public int getProfile() { return mProfile; }
    public int getLevel() { return mLevel; }
    public int getInputColor() { return mInputColor; }
    public int getInputWidth() { return mInputWidth; }
    public int getInputHeight() { return mInputHeight; }
}

package com.jaltatia.clientservices.media.codec;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native core's side of VideoDecoder: it fills each input buffer the decoder
 * asks for with the next encoded frame the core holds (frames are given with
 * {@link #offerFrame}), and keeps every decoded output buffer with the size it is handed.
 */
@Implements(VideoDecoder.class)
public class ShadowVideoDecoder {

    private final ArrayDeque<byte[]> mPendingFrames = new ArrayDeque<>();
    private final List<byte[]> mOutputs = new ArrayList<>();
    private long mPresentationTimeUs;
    private int mOutputWidth, mOutputHeight;

    @Implementation
    protected void handleInputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] frame = mPendingFrames.poll();
        int size = 0;
        if (frame != null) {
            buffer.clear();
            buffer.put(frame);
            size = frame.length;
        }
        info.set(0, size, mPresentationTimeUs, 0);
        // Time advances a fixed 33333 us per input buffer, about 30 frames a second, even when no
        // frame was queued and the size is 0.
        mPresentationTimeUs += 33333L;
    }

    @Implementation
    protected void handleOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info, int nColorFormat,
            int nWidth, int nHeight, int nLeft, int nTop, int nRight, int nBottom) {
        byte[] data = new byte[info.size];
        ByteBuffer src = buffer.duplicate();
        src.position(info.offset);
        src.get(data);
        mOutputs.add(data);
        mOutputWidth = nWidth;
        mOutputHeight = nHeight;
    }

    @Implementation
    protected void handleOutputFormatChanged(int nColorFormat,
            int nWidth, int nHeight, int nLeft, int nTop, int nRight, int nBottom) {
        mOutputWidth = nWidth;
        mOutputHeight = nHeight;
    }

    /** Gives the core an encoded frame for the decoder's next input buffer. */
    public void offerFrame(byte[] frame) { mPendingFrames.add(frame); }

    public List<byte[]> getOutputs() { return mOutputs; }
    public int getOutputWidth() { return mOutputWidth; }
    public int getOutputHeight() { return mOutputHeight; }
}

package com.jaltatia.clientservices.media;

import android.os.Handler;
import android.os.Looper;

import com.jaltatia.clientservices.media.audio.AudioCapturerMode;
import com.jaltatia.clientservices.media.audio.AudioStreamListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the core's audio capturer behind AudioCapturerImpl: it starts (when it has an
 * engine handle) and stops, and reports whether it is capturing. While capturing it hands its
 * listener, every 10 ms on the creating thread's looper, a 10 ms frame of 16-bit little-endian PCM
 * at its sample rate: in Record mode the engine's record stream (the host's microphone is silent,
 * so what the engine's mixers merge in), in Playout mode what the engine plays out (nothing here,
 * so silence).
 */
@Implements(AudioCapturerImpl.class)
public class ShadowAudioCapturerImpl {

    private static final int FRAME_MILLIS = 10;

    private long mMediaEngine;
    private AudioCapturerMode mCaptureMode;
    private int mSampleRate;
    private AudioStreamListener mListener;
    private Handler mHandler;
    private boolean mCapturing;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(this, FRAME_MILLIS);
            // A 10 ms frame holds sampleRate / 100 samples: 48000 Hz gives 480 samples (960
            // bytes), 44100 Hz gives 441 (882 bytes).
            int samples = mSampleRate * FRAME_MILLIS / 1000;
            short[] frame = mCaptureMode == AudioCapturerMode.Record
                    ? ShadowAudioMixerImpl.takeRecordFrame(mMediaEngine, FRAME_MILLIS, samples) : new short[samples];
            ByteBuffer buffer = ByteBuffer.allocateDirect(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
            buffer.asShortBuffer().put(frame);
            mListener.onAudioSamples(buffer, samples * 2);
        }
    };

    @Implementation
    protected void createNativeObject(long lMediaEngine, AudioCapturerMode captureMode, int sampleRate, AudioStreamListener listener) {
        mMediaEngine = lMediaEngine;
        mCaptureMode = captureMode;
        mSampleRate = sampleRate;
        mListener = listener;
        mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Implementation
    protected boolean isCapturing() {
        return mCapturing;
    }

    @Implementation
    protected boolean start() {
        if (!mCapturing && mMediaEngine != 0) {
            mHandler.postDelayed(mFrame, FRAME_MILLIS);
        }
        // Without an engine handle nothing is posted and start reports false.
        mCapturing = mMediaEngine != 0;
        return mCapturing;
    }

    @Implementation
    protected void stop() {
        mHandler.removeCallbacks(mFrame);
        mCapturing = false;
    }
}

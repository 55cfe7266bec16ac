package com.jaltatia.clientservices.media;

import com.jaltatia.clientservices.media.audio.AudioCapturerMode;
import com.jaltatia.clientservices.media.audio.AudioStreamListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the core's audio capturer behind AudioCapturerImpl: it starts (when it has an
 * engine handle) and stops, and reports whether it is capturing.
 */
@Implements(AudioCapturerImpl.class)
public class ShadowAudioCapturerImpl {

    private long mMediaEngine;
    private boolean mCapturing;

    @Implementation
    protected void createNativeObject(long lMediaEngine, AudioCapturerMode captureMode, int sampleRate, AudioStreamListener listener) {
        mMediaEngine = lMediaEngine;
    }

    @Implementation
    protected boolean isCapturing() {
        return mCapturing;
    }

    @Implementation
    protected boolean start() {
        mCapturing = mMediaEngine != 0;
        return mCapturing;
    }

    @Implementation
    protected void stop() {
        mCapturing = false;
    }
}

package com.jaltatia.clientservices.media;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the core's audio file player behind AudioFilePlayerImpl: it keeps the player's
 * settings; started with a tone or a file, it plays for its duration (on the creating thread's
 * looper) and then stops and tells its listener, as the core does. Without an engine handle or
 * without a tone or file it does not start.
 */
@Implements(AudioFilePlayerImpl.class)
public class ShadowAudioFilePlayerImpl {

    @RealObject
    private AudioFilePlayerImpl mRealObject;

    private long mMediaEngine;
    private AudioFilePlayerListener mListener;
    private Handler mHandler;
    private boolean mPlaying;
    private boolean mUseSpeaker;
    private boolean mUseStream;
    private String mFile;
    private AudioTone mTone;
    private boolean mLoop;
    private int mGain;
    private int mDuration;

    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    @Implementation
    protected void createNativeObject(Object contextObj, Object asset, long lMediaEngine, AudioFilePlayerListener listener, String toneFilePath) {
        // The context, the asset and toneFilePath are ignored; only the engine handle and the
        // listener are kept.
        mMediaEngine = lMediaEngine;
        mListener = listener;
        mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Implementation
    protected boolean startPlaying() {
        if (mMediaEngine == 0 || (mTone == null && mFile == null) || mPlaying) {
            return false;
        }
        mPlaying = true;
        // Play time comes only from the duration: 3 seconds ends after 3000 ms of looper time.
        // With 0 and no loop it ends on the next looper turn, and with 0 and loop it runs until
        // stopped.
        if (mDuration > 0) {
            mHandler.postDelayed(mEnd, mDuration * 1000L);
        } else if (!mLoop) {
            mHandler.post(mEnd);
        }
        return true;
    }

    @Implementation
    protected boolean stopPlaying() {
        return stop();
    }

    private boolean stop() {
        if (!mPlaying) {
            return false;
        }
        mHandler.removeCallbacks(mEnd);
        mPlaying = false;
        if (mListener != null) {
            mListener.onAudioFilePlayerStopped(mRealObject);
        }
        return true;
    }

    @Implementation
    protected boolean isPlaying() {
        return mPlaying;
    }

    @Implementation
    protected boolean setUseSpeaker(boolean bUseSpeaker) {
        mUseSpeaker = bUseSpeaker;
        return true;
    }

    @Implementation
    protected boolean isUsingSpeaker() {
        return mUseSpeaker;
    }

    @Implementation
    protected boolean setUseStream(boolean bUseStream) {
        mUseStream = bUseStream;
        return true;
    }

    @Implementation
    protected boolean isUsingStream() {
        return mUseStream;
    }

    @Implementation
    protected boolean setFile(String strFilePath) {
        if (strFilePath == null) {
            return false;
        }
        mFile = strFilePath;
        mTone = null;
        return true;
    }

    @Implementation
    protected String getFile() {
        return mFile;
    }

    @Implementation
    protected boolean setTone(AudioTone audioTone) {
        if (audioTone == null) {
            return false;
        }
        mTone = audioTone;
        mFile = null;
        return true;
    }

    @Implementation
    protected AudioTone getTone() {
        return mTone;
    }

    @Implementation
    protected boolean setLoop(boolean bSet) {
        mLoop = bSet;
        return true;
    }

    @Implementation
    protected boolean isLoop() {
        return mLoop;
    }

    @Implementation
    protected boolean setGain(int dBGain) {
        mGain = dBGain;
        return true;
    }

    @Implementation
    protected int getGain() {
        return mGain;
    }

    @Implementation
    protected boolean setDuration(int nSeconds) {
        if (nSeconds < 0) {
            return false;
        }
        mDuration = nSeconds;
        return true;
    }

    @Implementation
    protected int getDuration() {
        return mDuration;
    }
}

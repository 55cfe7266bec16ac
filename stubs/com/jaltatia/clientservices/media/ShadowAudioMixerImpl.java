package com.jaltatia.clientservices.media;

import com.jaltatia.clientservices.media.audio.AudioMergeMode;
import com.jaltatia.clientservices.media.audio.AudioMixerMode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the core's audio mixer behind AudioMixerImpl. It initialises only with an engine
 * handle. Each buffer given to mix() holds 16-bit little-endian PCM; in Mix mode it is added,
 * sample by sample with clipping, to the stream the mixer has built, in Replace mode it takes the
 * stream's place. mix() returns the number of bytes mixed.
 */
@Implements(AudioMixerImpl.class)
public class ShadowAudioMixerImpl {

    private long mMediaEngine;
    private AudioMergeMode mMergeMode;
    private short[] mMixed = new short[0];

    @Implementation
    protected void createNativeObject(long lMediaEngine, AudioMixerMode mixerMode, AudioMergeMode mergeMode, int sampleRate) {
        mMediaEngine = lMediaEngine;
        mMergeMode = mergeMode;
    }

    @Implementation
    protected boolean init() {
        return mMediaEngine != 0;
    }

    @Implementation
    protected int mix(ByteBuffer buffer, long ssrcOftheMainSpeaker, long buffSize) {
        if (buffer == null || buffSize < 0 || buffSize > buffer.capacity()) {
            return -1;
        }
        int samples = (int) (buffSize / 2);
        ByteBuffer in = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        in.position(0);
        if (mMixed.length < samples) {
            mMixed = java.util.Arrays.copyOf(mMixed, samples);
        }
        for (int i = 0; i < samples; i++) {
            int sample = in.getShort();
            if (mMergeMode == AudioMergeMode.Mix) {
                sample += mMixed[i];
            }
            mMixed[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
        }
        return samples * 2;
    }

    /** The stream built so far. */
    public short[] getMixed() {
        return mMixed;
    }
}

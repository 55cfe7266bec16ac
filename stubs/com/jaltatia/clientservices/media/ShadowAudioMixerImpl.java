package com.jaltatia.clientservices.media;

import com.jaltatia.clientservices.media.audio.AudioMergeMode;
import com.jaltatia.clientservices.media.audio.AudioMixerMode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the core's audio mixer behind AudioMixerImpl. It initialises only with an engine
 * handle. Each buffer given to mix() holds 16-bit little-endian PCM; in Mix mode it is added,
 * sample by sample with clipping, to the stream the mixer has built, in Replace mode it takes the
 * stream's place. mix() returns the number of bytes mixed. The engine's record stream takes the
 * mixers' streams frame by frame (see takeRecordFrame), over the host's silent microphone.
 */
@Implements(AudioMixerImpl.class)
public class ShadowAudioMixerImpl {

    /** The initialised mixers of each engine handle. */
    private static final Map<Long, List<ShadowAudioMixerImpl>> sMixers = new HashMap<>();

    private long mMediaEngine;
    private AudioMergeMode mMergeMode;
    private int mSampleRate;
    private short[] mMixed = new short[0];

    @Implementation
    protected void createNativeObject(long lMediaEngine, AudioMixerMode mixerMode, AudioMergeMode mergeMode, int sampleRate) {
        // The mixer mode is ignored here.
        mMediaEngine = lMediaEngine;
        mMergeMode = mergeMode;
        mSampleRate = sampleRate;
    }

    @Implementation
    protected boolean init() {
        if (mMediaEngine != 0) {
            sMixers.computeIfAbsent(mMediaEngine, handle -> new ArrayList<>()).add(this);
        }
        return mMediaEngine != 0;
    }

    @Implementation
    protected int mix(ByteBuffer buffer, long ssrcOftheMainSpeaker, long buffSize) {
        // Gives -1 for a null buffer, a negative size or one beyond the capacity. An odd size
        // drops its last byte, so 5 bytes mix 2 samples and return 4.
        if (buffer == null || buffSize < 0 || buffSize > buffer.capacity()) {
            return -1;
        }
        int samples = (int) (buffSize / 2);
        ByteBuffer in = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        in.position(0);
        if (mMixed.length < samples) {
            mMixed = Arrays.copyOf(mMixed, samples);
        }
        for (int i = 0; i < samples; i++) {
            int sample = in.getShort();
            if (mMergeMode == AudioMergeMode.Mix) {
                sample += mMixed[i];
            }
            mMixed[i] = clip(sample);
        }
        return samples * 2;
    }

    /**
     * The next frame of the engine's record stream: the next millis of each of the engine's
     * mixers' streams, taken out of them, brought to the frame's number of samples and added with
     * clipping (the microphone adds silence).
     */
    static short[] takeRecordFrame(long mediaEngine, int millis, int samples) {
        int[] sum = new int[samples];
        for (ShadowAudioMixerImpl mixer : sMixers.getOrDefault(mediaEngine, new ArrayList<>())) {
            int length = mixer.mSampleRate * millis / 1000;
            int taken = Math.min(length, mixer.mMixed.length);
            for (int i = 0; i < samples; i++) {
                // Resamples by the nearest lower index: a 16000 Hz mixer yields 160 samples per 10
                // ms, and for a 480-sample frame j = i * 160 / 480 repeats each sample three
                // times.
                int j = (int) ((long) i * length / samples);
                sum[i] += j < taken ? mixer.mMixed[j] : 0;
            }
            mixer.mMixed = Arrays.copyOfRange(mixer.mMixed, taken, mixer.mMixed.length);
        }
        short[] frame = new short[samples];
        for (int i = 0; i < samples; i++) {
            frame[i] = clip(sum[i]);
        }
        return frame;
    }

    /** A sum of samples, clipped to 16 bits. */
    private static short clip(int sample) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
    }

    /** The stream built so far and not yet taken into the record stream. */
    public short[] getMixed() {
        return mMixed;
    }
}

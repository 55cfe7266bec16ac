/*
 * Immutable bundle of mixer mode, merge mode and sample rate for an AudioMixer. The fields are
 * final and set once in the constructor without validation, so null modes or a rate that is not
 * positive are stored unchanged.
 */
package com.jaltatia.clientservices.media.audio;

/**
 * Configuration of an {@link AudioMixer}.
 */
public class AudioMixerConfig
{
    private final AudioMixerMode mMixerMode;
    private final AudioMergeMode mMergeMode;
    private final int mSampleRate;

    /**
     * @param mixerMode  which streams are mixed.
     * @param mergeMode  how the streams are merged.
     * @param sampleRate the sample rate in Hz.
     */
    public AudioMixerConfig(AudioMixerMode mixerMode, AudioMergeMode mergeMode, int sampleRate)
    {
        mMixerMode = mixerMode;
        mMergeMode = mergeMode;
        mSampleRate = sampleRate;
    }

    public AudioMixerMode getMixerMode()
    {
        return mMixerMode;
    }

    public AudioMergeMode getMergeMode()
    {
        return mMergeMode;
    }

    public int getSampleRate()
    {
        return mSampleRate;
    }
}

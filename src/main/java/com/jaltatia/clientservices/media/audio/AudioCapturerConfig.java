/*
 * Immutable pair of capture mode and sample rate. Both fields are final, and the constructor does
 * not check them, so a null mode or a zero or negative rate is kept as given.
 */
package com.jaltatia.clientservices.media.audio;

/**
 * Configuration of an {@link AudioCapturer}.
 */
public class AudioCapturerConfig
{
    private final AudioCapturerMode mCaptureMode;
    private final int mSampleRate;

    /**
     * @param captureMode what is captured: the recorded or the played out audio.
     * @param sampleRate  the sample rate in Hz.
     */
    public AudioCapturerConfig(AudioCapturerMode captureMode, int sampleRate)
    {
        mCaptureMode = captureMode;
        mSampleRate = sampleRate;
    }

    public AudioCapturerMode getCaptureMode()
    {
        return mCaptureMode;
    }

    public int getSampleRate()
    {
        return mSampleRate;
    }
}

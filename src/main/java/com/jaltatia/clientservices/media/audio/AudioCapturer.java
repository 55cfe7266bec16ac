/*
 * Lifecycle of an audio capture. start reports success as a boolean, isCapturing tells whether
 * capture is running, and stop ends it.
 */
package com.jaltatia.clientservices.media.audio;

/**
 * Captures audio of the media engine and hands the samples to an {@link AudioStreamListener}.
 */
public interface AudioCapturer
{
    /**
     * @return true while capturing.
     */
    boolean isCapturing();

    /**
     * @return true if capturing started.
     */
    boolean start();

    void stop();
}

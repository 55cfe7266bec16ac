package com.jaltatia.clientservices.media.audio;

import java.nio.ByteBuffer;

/**
 * Receives the samples of an {@link AudioCapturer}; the core calls it while capturing.
 */
public interface AudioStreamListener
{
    /**
     * @param samples the captured samples (16 bit PCM).
     * @param size    the number of bytes in samples.
     */
    void onAudioSamples(ByteBuffer samples, int size);
}

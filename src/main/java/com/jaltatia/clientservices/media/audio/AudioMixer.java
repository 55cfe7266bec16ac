package com.jaltatia.clientservices.media.audio;

import java.nio.ByteBuffer;

/**
 * Mixes the audio streams of the media engine into a buffer.
 */
public interface AudioMixer
{
    /**
     * Mixes the streams into the buffer.
     *
     * @param buffer               a direct buffer that receives the mixed samples.
     * @param ssrcOftheMainSpeaker the SSRC of the stream of the main speaker.
     * @param buffSize             the size of the buffer in bytes.
     * @return the number of bytes written, or a negative value on error.
     */
    int mix(ByteBuffer buffer, long ssrcOftheMainSpeaker, long buffSize);
}

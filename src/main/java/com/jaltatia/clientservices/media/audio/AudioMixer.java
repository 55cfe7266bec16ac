package com.jaltatia.clientservices.media.audio;

import java.nio.ByteBuffer;

/**
 * Merges audio of the app into a stream of the media engine (the record stream in
 * {@link AudioMixerMode#Record}), as its {@link AudioMergeMode} says.
 */
public interface AudioMixer
{
    /**
     * Merges the samples of the buffer into the stream.
     *
     * @param buffer               a direct buffer holding the samples to merge (16 bit PCM); it is only read.
     * @param ssrcOftheMainSpeaker the SSRC of the stream of the main speaker.
     * @param buffSize             the number of bytes of the buffer to merge.
     * @return the number of bytes merged, or a negative value on error.
     */
    int mix(ByteBuffer buffer, long ssrcOftheMainSpeaker, long buffSize);
}

/*
 * Checked exception with only a message constructor, like AudioCapturerException.
 */
package com.jaltatia.clientservices.media.audio;

/**
 * Thrown when an {@link AudioMixer} cannot be created.
 */
public class AudioMixerException extends Exception
{
    public AudioMixerException(String message)
    {
        super(message);
    }
}

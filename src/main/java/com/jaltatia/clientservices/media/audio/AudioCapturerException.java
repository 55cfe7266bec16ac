/*
 * Checked exception that carries only a message; no constructor takes a cause.
 */
package com.jaltatia.clientservices.media.audio;

/**
 * Thrown when an {@link AudioCapturer} cannot be created.
 */
public class AudioCapturerException extends Exception
{
    public AudioCapturerException(String message)
    {
        super(message);
    }
}

package com.jaltatia.clientservices.media;

/**
 * Forward error correction modes of video.
 *
 * @see VoIPConfigurationVideo#setForwardErrorCorrection(ForwardErrorCorrection)
 */
public enum ForwardErrorCorrection
{
    /**
     * No forward error correction. */
    NONE
}

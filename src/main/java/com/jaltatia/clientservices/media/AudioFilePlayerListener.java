package com.jaltatia.clientservices.media;

/**
 * Listener of an {@link AudioFilePlayer}; the core calls it.
 */
public interface AudioFilePlayerListener
{
    /**
     * The player stopped: its tone or file ended, its duration passed, or it was stopped.
     *
     * @param player the player that stopped.
     */
    void onAudioFilePlayerStopped(AudioFilePlayer player);
}

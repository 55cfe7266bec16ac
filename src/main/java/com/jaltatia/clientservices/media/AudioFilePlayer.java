/*
 * Control surface for one player. The caller picks a tone or a file (each replaces the other),
 * sets loop, gain, duration, and speaker and stream routing, then starts and stops playing. Most
 * setters return a success flag, and the listener passed at creation is told when playing stops.
 */
package com.jaltatia.clientservices.media;

/**
 * Plays a tone or an audio file through the media engine.
 *
 * @see AudioInterface#createAudioFilePlayer(android.content.Context, AudioFilePlayerListener)
 */
public interface AudioFilePlayer
{
    /**
     * Releases the player; it must not be used afterwards.
     */
    void destroy();

    /**
     * Starts playing the tone or file that is set.
     *
     * @return true if playing started.
     */
    boolean startPlaying();

    /**
     * @return true if playing stopped.
     */
    boolean stopPlaying();

    boolean isPlaying();

    /**
     * Plays on the speaker instead of the current audio device.
     */
    boolean setUseSpeaker(boolean bUseSpeaker);

    boolean isUsingSpeaker();

    /**
     * Plays on the stream of the call instead of a stream of its own.
     */
    boolean setUseStream(boolean bUseStream);

    boolean isUsingStream();

    /**
     * Sets the file to play; replaces the tone.
     */
    boolean setFile(String strFilePath);

    String getFile();

    /**
     * Sets the tone to play; replaces the file.
     */
    boolean setTone(AudioTone audioTone);

    AudioTone getTone();

    /**
     * Repeats the file or tone until stopped or the duration passes.
     */
    boolean setLoop(boolean bSet);

    boolean isLoop();

    /**
     * @param dBGain the gain in dB.
     */
    boolean setGain(int dBGain);

    /**
     * The gain in dB, as last given to setGain.
     */
    int getGain();

    /**
     * @param nSeconds the playing time in seconds.
     */
    boolean setDuration(int nSeconds);

    /**
     * The playing time in seconds, as last given to setDuration.
     */
    int getDuration();
}

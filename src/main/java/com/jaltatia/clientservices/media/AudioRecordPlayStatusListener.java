package com.jaltatia.clientservices.media;

/**
 * Listener for the record and play status of the audio device. Its events come from the core;
 * the Android audio interface registers none.
 *
 * @see AudioInterface#registerRecordPlayStatusListener(AudioRecordPlayStatusListener)
 */
public interface AudioRecordPlayStatusListener
{
}

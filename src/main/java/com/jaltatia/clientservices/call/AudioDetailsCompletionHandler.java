/*
 * Single-method callback, so a lambda can receive the filled AudioDetails.
 */
package com.jaltatia.clientservices.call;

/**
 * Receives the audio details read by {@link Call#readAudioDetails(AudioDetailsCompletionHandler)}.
 */
public interface AudioDetailsCompletionHandler
{
    void onCompleted(AudioDetails audioDetails);
}

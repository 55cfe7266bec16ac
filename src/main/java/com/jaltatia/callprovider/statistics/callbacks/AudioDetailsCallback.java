/*
 * CallProvider.readAudioDetails delivers its AudioDetails wrapper through readComplete.
 */
package com.jaltatia.callprovider.statistics.callbacks;

import com.jaltatia.callprovider.statistics.AudioDetails;

/**
 * Receives the audio statistics of the call.
 */
public interface AudioDetailsCallback {

    void readComplete(AudioDetails audioDetails);
}

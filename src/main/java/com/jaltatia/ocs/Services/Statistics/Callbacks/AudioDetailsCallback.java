/*
 * Implemented by callers that want the audio statistics once a read finishes; VideoInteraction
 * does this.
 */
package com.jaltatia.ocs.Services.Statistics.Callbacks;

import com.jaltatia.ocs.Services.Statistics.AudioDetails;

/**
 * Receives the audio statistics read through an interaction.
 */
public interface AudioDetailsCallback {
    void readComplete(AudioDetails audioDetails);
}

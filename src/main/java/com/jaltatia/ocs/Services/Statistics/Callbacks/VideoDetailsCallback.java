/*
 * VideoInteraction's call-quality check implements this and starts its audio read from inside it.
 */
package com.jaltatia.ocs.Services.Statistics.Callbacks;

import com.jaltatia.ocs.Services.Statistics.VideoDetails;

/**
 * Receives the video statistics read through an interaction.
 */
public interface VideoDetailsCallback {
    void readComplete(VideoDetails videoDetails);
}

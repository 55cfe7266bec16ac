/*
 * CallProvider.readVideoDetails delivers its VideoDetails wrapper through readComplete.
 */
package com.jaltatia.callprovider.statistics.callbacks;

import com.jaltatia.callprovider.statistics.VideoDetails;

/**
 * Receives the video statistics of the call's first video channel.
 */
public interface VideoDetailsCallback {

    void readComplete(VideoDetails videoDetails);
}

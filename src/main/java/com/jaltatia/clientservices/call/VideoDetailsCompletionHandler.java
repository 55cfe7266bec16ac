/*
 * Single-method callback, so a lambda can receive the whole list of per-channel video details at
 * once.
 */
package com.jaltatia.clientservices.call;

import java.util.List;

/**
 * Receives the video details, one per video channel, read by
 * {@link Call#readVideoDetails(VideoDetailsCompletionHandler)}.
 */
public interface VideoDetailsCompletionHandler
{
    void onCompleted(List<VideoDetails> videoDetails);
}

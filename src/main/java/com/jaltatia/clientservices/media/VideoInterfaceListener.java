package com.jaltatia.clientservices.media;

/**
 * Receives the state of the incoming video of a channel.
 *
 * @see VideoInterface#addListener(VideoInterfaceListener)
 */
public interface VideoInterfaceListener
{
    /**
     * No video arrives on the channel any more.
     */
    void onVideoInactive(int channelId);

    /**
     * Video arrives on the channel again.
     */
    void onVideoResumed(int channelId);
}

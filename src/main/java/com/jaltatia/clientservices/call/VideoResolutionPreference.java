/*
 * Deprecated subclass that adds nothing of its own. It passes the channel id, width and height
 * straight to VideoResolutionPreferenceForMultiVideoStreaming, so it behaves exactly like its
 * parent.
 */
package com.jaltatia.clientservices.call;

/**
 * A maximum receive resolution for one video channel.
 *
 * @deprecated Use {@link VideoResolutionPreferenceForMultiVideoStreaming}.
 */
@Deprecated
public class VideoResolutionPreference extends VideoResolutionPreferenceForMultiVideoStreaming
{
    public VideoResolutionPreference(int channelId, int maxWidth, int maxHeight)
    {
        super(channelId, maxWidth, maxHeight);
    }
}

/*
 * Immutable per-channel cap. Call.setReceiveVideoResolutionPreferencesForMultiVideoStreaming takes
 * a list of these, one entry per channel.
 */
package com.jaltatia.clientservices.call;

/**
 * A maximum receive resolution for one of several video channels.
 */
public class VideoResolutionPreferenceForMultiVideoStreaming
{
    private final int mChannelId;
    private final int mMaxWidth;
    private final int mMaxHeight;

    /**
     * For example, channel 2 with 640 and 360 asks for at most 640 by 360 on channel 2. The values
     * are stored without any check.
     */
    public VideoResolutionPreferenceForMultiVideoStreaming(int channelId, int maxWidth, int maxHeight)
    {
        mChannelId = channelId;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public int getChannelId()
    {
        return mChannelId;
    }

    public int getMaxWidth()
    {
        return mMaxWidth;
    }

    public int getMaxHeight()
    {
        return mMaxHeight;
    }
}

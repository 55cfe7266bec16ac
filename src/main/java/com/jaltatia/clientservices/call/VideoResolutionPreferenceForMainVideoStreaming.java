/*
 * Immutable width and height cap for Call.setVideoResolutionPreferenceForMainVideoStreaming.
 * Unlike the multi-stream form, it has no channel id because it applies only to the main stream.
 */
package com.jaltatia.clientservices.call;

/**
 * A maximum receive resolution for the main video stream.
 */
public class VideoResolutionPreferenceForMainVideoStreaming
{
    private final int mMaxWidth;
    private final int mMaxHeight;

    public VideoResolutionPreferenceForMainVideoStreaming(int maxWidth, int maxHeight)
    {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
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

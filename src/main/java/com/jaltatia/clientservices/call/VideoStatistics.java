package com.jaltatia.clientservices.call;

/**
 * Class containing video related statistics.
 */
public class VideoStatistics
{
    /**
     * Package-private fields filled in by other code in the package. The empty constructor leaves
     * every value at 0.
     */
    int
        mTargetFrameRate,
        mActualFrameRate,
        mResolutionHeight,
        mResolutionWidth,
        mJitterBufferSizeMillis,
        mTargetBitRate,
        mActualBitRate,
        mPacketLossFraction,
        mPacketLossTotal;

    /**
     * Running counters are long, but the cumulative lost-packet total is an int.
     */
    long
        mPacketCount,
        mByteCount,
        mKeyFrameCount;

    public VideoStatistics()
    {
    }

    /**
     * Get the target video frame rate in FPS
     *
     * @return target frame rate
     */
    public int getTargetFrameRate()
    {
        return mTargetFrameRate;
    }

    /**
     * Get the actual video frame rate in FPS
     *
     * @return actual frame rate
     */
    public int getActualFrameRate()
    {
        return mActualFrameRate;
    }

    /**
     * Get the video width in pixels
     *
     * @return video width in pixels
     */
    public int getResolutionWidth()
    {
        return mResolutionWidth;
    }

    /**
     * Get the height video resolved resolution
     *
     * @return video height in pixels
     */
    public int getResolutionHeight()
    {
        return mResolutionHeight;
    }

    /**
     * Get the jitter buffer size
     *
     * @return jitter buffer size in milliseconds
     */
    public int getJitterBufferSizeMillis()
    {
        return mJitterBufferSizeMillis;
    }

    /**
     * Get the target video bitrate in bps
     *
     * @return target bitrate in bits per second
     */
    public int getTargetBitRate() { return mTargetBitRate; }

    /**
     * Get the actual video bitrate in bps
     *
     * @return actual bitrate in bits per second
     */
    public int getActualBitRate()
    {
        return mActualBitRate;
    }

    /**
     * Get packet count
     *
     * @return packet count
     */
    public long getPacketCount()
    {
        return mPacketCount;
    }

    /**
     * Get  bytes count
     *
     * @return bytes count
     */
    public long getByteCount()
    {
        return mByteCount;
    }

    /**
     * If resolved codec support a notion of key frames
     * this provides the number of key frames that have been serviced to the moment
     * @return Number of key frame frames serviced
     */
    public long getKeyFrameCount()
    {
        return mKeyFrameCount;
    }

    /**
     * Get total number of packets lost
     *
     * @return total number of packet loss (cumulative)
     */
    public int getPacketLossTotal()
    {
        return mPacketLossTotal;
    }

    /**
     * Get the packet loss fraction
     * @return  packet loss fraction (0-255) for the last RTCP interval
     */
    public int getPacketLossFraction()
    {
        // RTCP 8-bit fixed-point value. Divide by 256 for a ratio, so 64 means a quarter of
        // packets lost.
        return mPacketLossFraction;
    }

    /**
     * Returns complete configuration.
     */
    @Override
    public String toString()
    {
        // 256 is only an initial capacity; the builder grows as needed.
        StringBuilder stringBuilder = new StringBuilder(256);

        stringBuilder.append(getClass().getSimpleName()).append("[");
        // Printed as width x height, for example "resolution=1280x720".
        stringBuilder.append("resolution=").append(mResolutionWidth).append("x").append(mResolutionHeight);
        stringBuilder.append(", targetFrameRate=").append(mTargetFrameRate).append("fps");
        stringBuilder.append(", actualFrameRate=").append(mActualFrameRate).append("fps");
        stringBuilder.append(", targetBitRate=").append(mTargetBitRate).append("bps");
        stringBuilder.append(", actualBitRate=").append(mActualBitRate).append("bps");
        // Byte count and cumulative lost-packet total are not included in this text.
        stringBuilder.append(", packetCount=").append(mPacketCount);
        stringBuilder.append(", fractionLost=").append(mPacketLossFraction);
        stringBuilder.append(", keyFrameCount=").append(mKeyFrameCount);
        stringBuilder.append(", jitterBufferSize=").append(mJitterBufferSizeMillis).append("ms");
        stringBuilder.append("]");

        return stringBuilder.toString();
    }
}

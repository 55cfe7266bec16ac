package com.jaltatia.clientservices.call;

/**
 * Video media information for a call or conference
 */
public class VideoDetails
{
    /**
     * Package-private fields filled in by other code in the package. Until then, numbers read 0,
     * flags read false, and strings and mEncryption read null.
     */
    int
        mPayloadType,
		mLocalPort,
		mRemotePort,
		mRoundTripTimeMillis,
		mChannelId;

	boolean
		mMediaTunneled,
        mMediaProxied,
        mRTCPEncrypted;

	String
		mCodec,
        mLocalIPAddress,
		mRemoteIPAddress;

	MediaEncryptionType
		mEncryption;

    VideoTransmitStatistics
		mTransmitStatistics;

    VideoStatistics
		mReceiveStatistics;

	/**
	 * Constructor.
	 */
	public VideoDetails()
	{
        // Both statistics objects are created up front. The getters and toString therefore have an
        // object to use before any data arrives.
        mTransmitStatistics = new VideoTransmitStatistics();
        mReceiveStatistics = new VideoStatistics();
	}

	/**
	 * Returns transmit statistics.
	 *
	 * @return transmit statistics
	 */
	public VideoTransmitStatistics getTransmitStatistics()
	{
		return mTransmitStatistics;
	}

	/**
	 * Returns receive statistics.
	 *
	 * @return receive statistics
	 */
	public VideoStatistics getReceiveStatistics()
	{
		return mReceiveStatistics;
	}

	/**
	 * Gets the codec descriptor.
	 *
	 * @return codec descriptor
	 */
	public String getCodec()
	{
		return mCodec;
	}

	/**
	 * Get the payload descriptor negotiated.
	 *
	 * @return payload descriptor
	 */
	public int getPayloadType()
	{
		return mPayloadType;
	}

	/**
	 * Returns round trip delay reported for the RTCP.
	 *
	 * @return round trip delay
	 */
	public int getRoundTripTimeMillis()
	{
		return mRoundTripTimeMillis;
	}

	/**
	 * Returns local RTP address actually used.
	 * @return local RTP address
	 */
	public String getLocalIPAddress()
	{
		return mLocalIPAddress;
	}

	/**
	 * Returns Remote RTP address
	 * @return Remote RTP address
	 */
	public String getRemoteIPAddress()
	{
		return mRemoteIPAddress;
	}

	/**
	 * Returns local UDP port for the video stream
	 * @return local UDP port for the video stream
	 */
	public int getLocalPort()
	{
		return mLocalPort;
	}

	/**
	 * Returns remote UDP port for the video stream
	 * @return remote UDP port for the video stream
	 */
	public int getRemotePort()
	{
		return mRemotePort;
	}

    /**
     * Encryption details for the call
     * @return encryption type
     */
    public MediaEncryptionType getEncryption()
    {
        return mEncryption;
    }

	/**
	 * Media tunneled indication.
	 *
	 * @return true if video media is tunneled
	 */
	public boolean isMediaTunneled()
	{
		return mMediaTunneled;
	}

	/**
	 * Media proxied indication
	 *
	 * @return true if media is proxied
	 */
	public boolean isMediaProxied()
	{
		return mMediaProxied;
	}

	/**
	 * Encrypted RTCP flag.
	 *
	 * @return true if RTCP is encrypted
	 */
	public boolean isRTCPEncrypted()
	{
		return mRTCPEncrypted;
	}

    /**
     * Returns the ID of the channel
     * for which statistics information has been gathered.
     * @return the channel ID
     */
    public int getChannelId()
    {
        return mChannelId;
    }

    /**
     * Returns complete configuration.
     */
    @Override
    public String toString()
    {
        // 640 is only an initial capacity; the builder grows if the text is longer.
        StringBuilder stringBuilder = new StringBuilder(640);

        stringBuilder.append(getClass().getSimpleName()).append("[");
        // Unset values print literally. A fresh instance gives "localAddress=null:0".
        stringBuilder.append("localAddress=").append(mLocalIPAddress).append(":").append(mLocalPort);
        stringBuilder.append(", remoteAddress=").append(mRemoteIPAddress).append(":").append(mRemotePort);
        stringBuilder.append(", encryption=").append(mEncryption);
        // Payload type, channel ID, proxied and RTCP-encrypted flags are left out of this text.
        stringBuilder.append(", mediaTunneled=").append(mMediaTunneled);
        stringBuilder.append(", codec=").append(mCodec);
        // A fresh instance prints "rtt=0ms".
        stringBuilder.append(", rtt=").append(mRoundTripTimeMillis).append("ms");
        // Nests the toString output of each statistics object.
        stringBuilder.append(", receiveStats=").append(mReceiveStatistics);
        stringBuilder.append(", transmitStats=").append(mTransmitStatistics);
        stringBuilder.append("]");

        return stringBuilder.toString();
    }
}

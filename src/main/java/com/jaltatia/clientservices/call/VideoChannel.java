package com.jaltatia.clientservices.call;

/**
 * The VideoChannel class holds the state of one video media channel of a call.
 * The video media can be disabled / enabled separately from audio.
 * Video channels are identified by a numeric identifier.
 */

public class VideoChannel implements MediaChannel
{
	/**
	 * No code in this class assigns mIsEnabled or mDisabledReason. Until they are set elsewhere, a
	 * new channel reads as disabled with a null reason.
	 */
	private boolean 
		mIsPresentationVideoChannel;

    private int
		mChannelId;

    private OverloadVideoStatus
        mOverloadVideoStatus;

    private MediaDirection
		mRequestedVideoDirection,
		mNegotiatedVideoDirection;

    private boolean
		mIsEnabled;

    private VideoDisabledReason
		mDisabledReason;

	/**
	 * Constructor.
	 *
	 * @param channelId The channel identifier.
	 */
	public VideoChannel(int channelId) {
		mChannelId = channelId;
		// Requested and negotiated directions start out different. Requested defaults to
		// SEND_RECEIVE at once, while negotiated stays UNDEFINED until a negotiated value is
		// stored.
		mNegotiatedVideoDirection = MediaDirection.UNDEFINED; // No negotiated media initially
		mRequestedVideoDirection = MediaDirection.SEND_RECEIVE;
        mOverloadVideoStatus = OverloadVideoStatus.NORMAL;
		mIsPresentationVideoChannel = false;
	}

	@Override
	public void setRequestedDirection(MediaDirection direction)
	{
		// Stored as given; null is not rejected.
		mRequestedVideoDirection = direction;
	}
	
	@Override
	public MediaDirection getRequestedDirection()
	{
		return mRequestedVideoDirection;
	}
	
	@Override
	public MediaDirection getNegotiatedDirection()
	{
		return mNegotiatedVideoDirection;
	}

    public OverloadVideoStatus getOverloadVideoStatus() {
        return mOverloadVideoStatus;
    }
	
	@Override
	public int getChannelId()
	{
		return mChannelId;
	}

    /**
	 * Indicates whether this video channel is currently enabled.
	 * @return true if this video channel is currently enabled, false if disabled.
	 */
	public boolean isEnabled() {
		return mIsEnabled;
	}

	/**
	 * Returns the reason this video channel is disabled.
	 * @return A reason code if the channel is disabled.
	 */
	public VideoDisabledReason getDisabledReason() {
		// Null until a reason is assigned, so check isEnabled() before relying on it.
		return mDisabledReason;
	}

	/**
	 * This method indicates whether this video channel is a basic video channel or
	 * if it is for separate presentation video stream.
	 *
	 * @return true if this video channel is the separate presentation video stream.
	 */
	public boolean isPresentationVideoChannel() {
		return mIsPresentationVideoChannel;
	}
}

package com.jaltatia.clientservices.provider.sip;

import com.jaltatia.clientservices.common.Layer2PriorityMarking;

/**
 * The configuration for the protocol stack.
 * 
 * When an instance of this class is created it is initialized with
 * the default configuration settings used by the underlying native protocol stack.
 */
public class SIPClientConfiguration {
    
    /**
     * Initializes all fields of this instance of this class with the default configuration
     * settings used by the underlying native protocol stack.
     */
    public SIPClientConfiguration() {
        // Every field holds its Java default (false, 0 or null) until this native call assigns it;
        // the values it writes are the starting values a caller sees from the getters.
        initializeWithNativeConfiguration();
    }
    
    /**
     * Returns the signaling DSCP value.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the signaling DSCP value.
     */
    public int getSignalingDSCP() {
        return mSignalingDSCP;
    }
    
    /**
     * Sets the signaling DSCP value. This property is modifiable.
     * 
     * @param signalingDSCP New DSCP value.
     */
    public void setSignalingDSCP(int signalingDSCP) {
        // Stored without a range check. The DSCP field only has room for 0 to 63, so callers must
        // keep to that range themselves.
        mSignalingDSCP = signalingDSCP;
    }
    
    /**
     * Changes the DSCP marking on signaling packets dynamically based on the type of signaling
     * packet.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @param enabled <code>true</code> if automatic DSCP configuration should be enabled;
     * <code>false</code> otherwise.
     */
    public void setAutomaticDSCPConfigurationEnabled(boolean enabled) {
        // Kept in a separate field from the fixed signaling DSCP value; turning this on or off
        // never changes mSignalingDSCP.
        mAutomaticDSCPConfigurationEnabled = enabled;
    }
    
    /**
     * Checks if automatic DSCP configuration is enabled.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return <code>true</code> if automatic DSCP configuration is enabled; <code>false</code>
     * otherwise.
     */
    public boolean isAutomaticDSCPConfigurationEnabled() {
        return mAutomaticDSCPConfigurationEnabled;
    }
    
    /**
     * Getter for the Layer 2 Priority over Ethernet setting.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the Layer 2 Priority over Ethernet property.
     */
    public Layer2PriorityMarking getLayer2PriorityMarking() {
        return mLayer2PriorityMarking;
    }
    
    /**
     * Setter for the Layer 2 Priority over Ethernet setting. This property is modifiable.
     * 
     * @param layer2PriorityMarking New Layer2PriorityMarking.
     */
    public void setLayer2PriorityMarking(Layer2PriorityMarking layer2PriorityMarking) {
        // Keeps the reference as given; null is accepted and is what the getter then returns.
        mLayer2PriorityMarking = layer2PriorityMarking;
    }
    
    /**
     * Returns the max-forward limit in SIP requests.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the max forward limit in SIP requests.
     */
    public int getMaxForwardLimit() {
        return mMaxForwardLimit;
    }
    
    /**
     * Sets the max-forward limit in SIP requests. This property is modifiable.
     * 
     * @param maxForwardLimit The new Max-Forward limit.
     */
    public void setMaxForwardLimit(int maxForwardLimit) {
        // Stored with no bounds check, so zero or negative values are kept unchanged.
        mMaxForwardLimit = maxForwardLimit;
    }
    
    /**
     * Returns the time interval in seconds in contact header of REGISTER requests.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the registration time interval.
     */
    public int getRegistrationTimeout() {
        // Seconds: 3600 asks for a one-hour registration.
        return mRegistrationTimeout;
    }
    
    /**
     * Sets the time interval in seconds in contact header of REGISTER requests. This property
     * is modifiable.
     * 
     * @param registrationTimeout The new registration timeout.
     */
    public void setRegistrationTimeout(int registrationTimeout) {
        // No lower or upper bound is applied; the value is kept exactly as passed.
        mRegistrationTimeout = registrationTimeout;
    }
    
    /**
     * Returns the time interval in seconds in Expires header of SUBSCRIBE requests.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the subscription time interval.
     */
    public int getSubscriptionTimeout() {
        return mSubscriptionTimeout;
    }
    
    /**
     * Sets the time interval in seconds in Expires header of SUBSCRIBE requests. This property
     * is modifiable.
     * 
     * @param subscriptionTimeout New Subscription timeout.
     */
    public void setSubscriptionTimeout(int subscriptionTimeout) {
        // Seconds, unchecked: 1800 asks for a thirty-minute subscription.
        mSubscriptionTimeout = subscriptionTimeout;
    }
    
    /**
     * Returns the time interval in seconds in Expires header of PUBLISH requests.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the publish time interval.
     */
    public int getPublishTimeout() {
        return mPublishTimeout;
    }
    
    /**
     * Sets the time interval in seconds in Expires header of PUBLISH requests. This property
     * is modifiable.
     * 
     * @param publishTimeout New publish timeout.
     */
    public void setPublishTimeout(int publishTimeout) {
        // Seconds, stored unchecked; 0 is kept as 0.
        mPublishTimeout = publishTimeout;
    }
    
    /**
     * Returns the time interval in seconds interval in session timer in refresh events.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the session refresh time interval.
     */
    public int getSessionRefreshTimeout() {
        return mSessionRefreshTimeout;
    }
    
    /**
     * Sets the time interval in seconds interval in session timer in refresh events. This property
     * is modifiable.
     * 
     * @param sessionRefreshTimeout New session refresh timeout.
     */
    public void setSessionRefreshTimeout(int sessionRefreshTimeout) {
        // Seconds, stored unchecked; a refresh interval of 90 means 90 seconds between session
        // timer refreshes.
        mSessionRefreshTimeout = sessionRefreshTimeout;
    }
    
    /**
     * Returns the time interval in seconds signaling a failure to acquire a provisional response
     * for an outbound INVITE.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the periodic ring-back error timeout.
     */
    public int getPeriodicRingbackTimeout() {
        return mPeriodicRingbackTimeout;
    }
    
    /**
     * Sets the time interval in seconds signaling a failure to acquire a provisional response
     * for an outbound INVITE. This property is modifiable.
     * 
     * @param periodicRingbackTimeout New periodic ringback timeout.
     */
    public void setPeriodicRingbackTimeout(int periodicRingbackTimeout) {
        // Stored as given. This value and the total ringback timeout are independent fields, and
        // neither setter compares them.
        mPeriodicRingbackTimeout = periodicRingbackTimeout;
    }
    
    /**
     * Returns the time interval in seconds signaling a failure to acquire a provisional response
     * for an outbound INVITE after INVITE is delivered to the network.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the total ring-back error timeout.
     */
    public int getTotalRingbackTimeout() {
        return mTotalRingbackTimeout;
    }
    
    /**
     * Sets the time interval in seconds signaling a failure to acquire a provisional response
     * for an outbound INVITE after INVITE is delivered to the network. This property is modifiable.
     * 
     * @param totalRingbackTimeout New total ringback timeout.
     */
    public void setTotalRingbackTimeout(int totalRingbackTimeout) {
        // No check against the periodic ringback timeout; the caller must keep the two consistent.
        mTotalRingbackTimeout = totalRingbackTimeout;
    }
    
    /**
     * Getter for the wait time for a call-cancel operation.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the wait-time for call-cancel in seconds.
     */
    public int getWaitTimeForCallCancel() {
        return mWaitTimeForCallCancel;
    }
    
    /**
     * Setter for the wait time for a call-cancel operation. This property is modifiable.
     * 
     * @param waitTimeInSeconds New wait time for call cancel operations.
     */
    public void setWaitTimeForCallCancel(int waitTimeInSeconds) {
        // Seconds: 5 waits five seconds for a call-cancel operation. No range check.
        mWaitTimeForCallCancel = waitTimeInSeconds;
    }
    
    /**
     * Getter for the transfer completion timeout.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return the transfer completion timeout in seconds.
     */
    public int getTransferCompletionTimeout() {
        return mTransferCompletionTimeout;
    }

    /**
     * Setter for the transfer completion timeout setting. This property is not modifiable after 
     * service initialization.
     * 
     * @param transferCompletionTimeout the transfer completion timeout in seconds.
     */
    public void setTransferCompletionTimeout(int transferCompletionTimeout) {
        // The setter itself does not enforce the "not modifiable after service initialization"
        // rule; it always assigns the field.
        mTransferCompletionTimeout = transferCompletionTimeout;
    }

    /**
     * Getter for the local video response timeout.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return the local video response timeout.
     */
    public int getLocalVideoResponseTimeout() {
        return mLocalVideoResponseTimeout;
    }

    /**
     * Setter for the local video response timeout setting. This property is not modifiable after 
     * service initialization.
     * 
     * @param localVideoResponseTimeout the local video response timeout.
     */
    public void setLocalVideoResponseTimeout(int localVideoResponseTimeout) {
        // Assigns unconditionally, whatever the service state; the no-change-after-initialization
        // rule rests on the caller.
        mLocalVideoResponseTimeout = localVideoResponseTimeout;
    }
    
    /**
     * Getter for the line reservation timeout.
     * 
     * <p>This property is not modifiable after service initialization.</p>
     * 
     * @return the line  reservation timeout.
     */
    public int getLineReservationTimeout() {
        return mLineReservationTimeout;
    }

    /**
     * Setter for the line reservation timeout setting. This property is not modifiable after 
     * service initialization.
     * 
     * @param lineReservationTimeout the line reservation timeout in seconds.
     */
    public void setLineReservationTimeout(int lineReservationTimeout) {
        // Assigns unconditionally, with no range check and no check of the service state.
        mLineReservationTimeout = lineReservationTimeout;
    }

    /**
     * Getter for the fast response timeout.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the fast response timeout.
     */
    public int getFastResponseTimeout() {
        return mFastResponseTimeout;
    }

    /**
     * Setter for the fast response timeout setting. This property is modifiable.
     * 
     * @param fastResponseTimeout Integer specifying the amount of time after which a call is 
     * failed when a fast response status code is not received. A value of {@link Integer#MAX_VALUE}
     * will disable the timer.
     */
    public void setFastResponseTimeout(int fastResponseTimeout) {
        // Integer.MAX_VALUE, 2147483647, is stored like any other value. Per the parameter doc it
        // switches the timer off, so a caller wanting a very long but active timer must stay below
        // it.
        mFastResponseTimeout = fastResponseTimeout;
    }
    
    /**
     * Checks if SRTP/RTP is determined by remote or the local peer. This decides which codec
     * will be used.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return <code>true</code> if the local peers preferences should be used for codec
     * selection; <code>false</code> otherwise.
     */
    public boolean isSelectCodecBasedOnCallerPreferences() {
        return mSelectCodecBasedOnCallerPreferences;
    }

    /**
     * Decides which codec will be used for SRTP/RTP depending on whether the remote or local peer's
     * preferences should be used. This property is modifiable.
     * 
     * @param enable if <code>false</code> then the selection of SRTP vs RTP will be determined by
     * the remote SDP offer received. If <code>true</code> then the locally configured preference
     * will be used. See {@link com.jaltatia.clientservices.provider.sip.SIPUserConfiguration#setVoIPCallingPreference(com.jaltatia.clientservices.user.MediaTransportPreference)}
     * and {@link com.jaltatia.clientservices.call.MediaEncryptionType}
     */
    public void setSelectCodecBasedOnCallerPreferences(boolean enable) {
        // false lets the remote SDP offer decide SRTP versus RTP; true makes the locally
        // configured preference win.
        mSelectCodecBasedOnCallerPreferences = enable;
    }
    
    /**
     * Checks if SRTP has a SIPS URI depending on the secure transport protocol negotiated.
     * 
     * @deprecated This property is now modifiable, use
     * {@link #setSIPSAndSRTPCouplingEnabled(boolean)} to modify it. This property is only
     * relevant if the media encryption type list configuration field contains SRTP and "none," 
     * meaning that the listed encryption types will be offered as both unsecure and secured.
     * 
     *
     * @return <code>true</code> if the SRTP should be indicated; <code>false</code> otherwise.
     */
    @Deprecated
    public boolean isSIPSAndSRTPCouplingEnabled() {
        // Still returns the live field value even though it is marked deprecated.
        return mSIPSAndSRTPCouplingEnabled;
    }
    
    /**
     * Decides whether the SRTP should have a SIPS URI depending on the secure transport protocol
     * negotiated. 

     * @param enabled <code>true</code> if the SRTP should be indicated; <code>false</code>
     * otherwise.
     * 
     */
    @Deprecated
    public void setSIPSAndSRTPCouplingEnabled(boolean enabled) {
        // Deprecated like its getter, but still assigns the field every time it is called.
        mSIPSAndSRTPCouplingEnabled = enabled;
    }
    
    /**
     * Checks if reliable provisional responses are enabled.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return <code>true</code> reliable provisional responses are enabled; <code>false</code>
     * otherwise.
     */
    public boolean isReliableProvisionalResponsesEnabled() {
        return mReliableProvisionalResponsesEnabled;
    }

    /**
     * Enables or disables reliable provisional responses. This property is modifiable.
     * 
     * @param enabled if <code>true</code>, reliable provisional responses will be enabled and
     * remote end points will be requested for the same. if <code>false</code>, reliable provisional
     * responses will be disabled.
     */
    public void setReliableProvisionalResponsesEnabled(boolean enabled) {
        // Stored as given; this object holds only the flag.
        mReliableProvisionalResponsesEnabled = enabled;
    }
    
    /**
     * Checks if exact equality comparison is used for the incoming call target address and the
     * user address of record domain.
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return {@code true} indicates that exact equality comparison is used for the
     * incoming call target address and the user address of record domain; {@code false} indicates
     * that a more lenient non-exact comparison may be used.
     */
    public boolean isExactSIPDomainComparison() {
        // The field is named mUseExactSIPDomainComparison while the accessors drop "Use"; keep
        // both in step when renaming.
        return mUseExactSIPDomainComparison;
    }

	/**
	 * Changes between exact equality comparison and a more lenient non-exact comparison
	 * when evaluating an incoming call request to ensure that the target address belongs to the
	 * current domain of the user address of record.
	 * 
	 * This property is modifiable.
	 * 
	 * @param enabled
	 *            When {@code true}, exact comparisons will be used. When {@code false}, a more
	 *            lenient non-exact comparison will be used.
	 */
    public void setExactSIPDomainComparison(boolean enabled) {
        // true asks for exact domain equality; false allows a lenient comparison.
        mUseExactSIPDomainComparison = enabled;
    }
    
    /**
     * Get the time, in milliseconds, between digits that will be allowed while dialing a non
     * emergency call.
     * 
     * <p>The timer starts on the beginning of a digit and is reset with each new digit.</p>
     * 
     * @return Inter-digit timeout value in milliseconds.
     */
    public int getInterDigitTimeout() {
        // Milliseconds. The timer restarts with each digit, so with 5000 every new digit opens a
        // fresh five-second window.
        return mInterDigitTimeout;
    }
    
    /**
     * Setter for inter digit timeout setting.
     * 
     * @param milliseconds Inter digit timeout value in milliseconds to be set.
     */
    public void setInterDigitTimeout(int milliseconds) {
        // Milliseconds, stored unchecked; a value given in seconds would make the window a
        // thousand times shorter.
        mInterDigitTimeout = milliseconds;
    }
    
    /**
     * Get the time, in milliseconds, after which a call, requiring digits, will time out if no
     * digits are received.
     * 
     * @return No-digit timeout value in milliseconds.
     */
    public int getNoDigitTimeout() {
        // Milliseconds: 10000 ends a call that requires digits after ten seconds with none
        // received.
        return mNoDigitTimeout;
    }
    
    /**
     * Setter for no digit timeout setting.
     * 
     * @param milliseconds No digit timeout value in milliseconds to be set.
     */
    public void setNoDigitTimeout(int milliseconds) {
        // Milliseconds, stored with no range check.
        mNoDigitTimeout = milliseconds;
    }
    
    /**
     * Setter for Failed session removal timeout setting.
     * 
     * @param milliseconds Failed session removal timeout value in milliseconds to be set.
     */
    public void setFailedSessionRemovalTimeout(int milliseconds) {
        // Milliseconds: 30000 keeps a failed call's resources for thirty seconds before they are
        // destroyed.
        mFailedSessionRemovalTimeout = milliseconds;
    }
    /**
     * Get the time, in milliseconds, after which a failed call's associated resources will be destroyed.
     *
     * @return Failed session removal timeout value in milliseconds.
     */
    public int getFailedSessionRemovalTimeout() {
        // Milliseconds, returned exactly as last set or as the native initializer left it.
        return mFailedSessionRemovalTimeout;
    }
    /**
     * Initializes all fields of this instance of this class with the default configuration
     * settings used by the underlying native protocol stack.
     */
    private native void initializeWithNativeConfiguration();

    // FIELDS
    private boolean mAutomaticDSCPConfigurationEnabled;

    // Signalling DSCP value
    private int mSignalingDSCP;

    // Layer 2 QP setting
    private Layer2PriorityMarking mLayer2PriorityMarking;

    /* Max-Forward limit in SIP requests */
    private int mMaxForwardLimit;

    // Time interval in seconds in contact header of REGISTER requests
    private int mRegistrationTimeout;

    // Time interval in seconds in Expires header of SUBSCRIBE requests
    private int mSubscriptionTimeout;

    // Time interval in seconds in Expires header of PUBLISH requests
    private int mPublishTimeout;

    // Time interval in seconds interval in session timer in refresh events
    private int mSessionRefreshTimeout;

    // Time interval in ms signaling a failure to acquire a trying response for inbound INVITE
    private int mPeriodicRingbackTimeout;

    // Time interval in ms signaling a failure to acquire a ringing response for outbound INVITE
    private int mTotalRingbackTimeout;

    // number of seconds to wait for a call-cancel operation
    private int mWaitTimeForCallCancel;

    // Amount of time in milliseconds before the transfer completion timeout timer is started.
    private int mTransferCompletionTimeout;

    // Amount of time in milliseconds before a local video status response must be received, or
    // a rollback to audio-only call is initiated.
    private int mLocalVideoResponseTimeout;

    // Amount of time in milliseconds before a line occupied response must be received in an active
    // call scenario, or the capability is disabled and the line moved to an available state.
    private int mLineReservationTimeout;

    /**
     * A timer for fast signaling feature, where if an SIP response is not received for a request
     * within this timer, then the related call/session/request will be immediately failed.
     */
    private int mFastResponseTimeout;

    // decides whether codec/transport is decided based on local/remote preferences
    private boolean mSelectCodecBasedOnCallerPreferences;

    // decides whether the URI should be "sips" for SRTP optionally depending on the negotiated
    // secure transport
    private boolean mSIPSAndSRTPCouplingEnabled;

    // whether Reliable Provisional Response should be enabled or disabled
    private boolean mReliableProvisionalResponsesEnabled;

    // whether strict equality comparison is used for the incoming call target address and the
    // user address of record domain or a more lenient non-exact comparison is used
    private boolean mUseExactSIPDomainComparison;

	/* timeout value in ms between digits that will be allowed while dialing a non emergency
	 * call
	 */
	private int mInterDigitTimeout;

	/* timeout value in ms after which a call, requiring digits, will time out if no digits are
	 *  received
	 */
	private int mNoDigitTimeout;

	/**
	 * Timeout, in ms, to destroy failed call sessions
	 */
	private int mFailedSessionRemovalTimeout;
}

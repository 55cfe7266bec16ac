package com.jaltatia.clientservices.call;

import com.jaltatia.clientservices.call.conference.Conference;
import com.jaltatia.clientservices.common.Capability;
import com.jaltatia.clientservices.common.CapabilityDenialReason;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implementation of the {@link Call} interface.
 * For description of methods, constants and enums please see {@link Call} as well as specific child interfaces.
 */
class CallImpl implements Call {
    private static final String TAG = "Call";

    /**
     * Handlers for async operations triggered by the user on the call.
     */
    CallCompletionHandler mHoldHandler;
    CallCompletionHandler mUnholdHandler;
    CallCompletionHandler mJoinHandler;
    TransferCompletionHandler mTransferHandler;
    CallCompletionHandler mDenyHandler;
    CallCompletionHandler mMuteAudioHandler;
    CallCompletionHandler mSilenceSpeakerHandler;
    CallCompletionHandler mAcceptVideoHandler;
    CallCompletionHandler mDenyVideoHandler;
    CallCompletionHandler mSetVideoModeHandler;
    CallCompletionHandler mSetReceiveVideoResolutionPreferencesHandler;
    CallCompletionHandler mSetVideoResolutionPreferenceHandler;

    /**
     * Default listeners that stand in when applications don't specify a completion handler along
     * with requests that operate asynchronously. This prevents lots of nil checks.
     */
    private static CallCompletionHandler defaultCallCompletionHandler = new CallCompletionHandler() {
        @Override
        public void onSuccess() { }

        @Override
        public void onError(CallException e) { }
    };

    /**
     * Like defaultCallCompletionHandler, it is shared by every call and ignores all results.
     * Storing it keeps mTransferHandler non-null, so a transfer requested with a null handler
     * still blocks a second one.
     */
    private static TransferCompletionHandler defaultTransferCompletionHandler = new TransferCompletionHandler() {
        @Override
        public void onSuccess() { }

        @Override
        public void onProgressUpdate(TransferProgressCode statusCode) { }

        @Override
        public void onError(Exception e) { }
    };

    /**
     * Nonzero while a native call is attached. Every native-backed getter and request checks it
     * through hasNativeCall. When it is zero they fall back to cached fields, fixed defaults or
     * error reports.
     */
    private long mNativeStorage = 0;

    /**
     * a lock to govern the access and change of the extra properties of the call object
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * These locks guard only mExtraProperties; the other cached fields are read and written
     * without them.
     */
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    /**
     * Stays -1 until getCallId reads an id from native code.
     */
    protected int mSessionId = -1;
    protected AlertType mAlertType = AlertType.UNSPECIFIED;
    protected CallPrecedenceLevel mPrecedenceLevel = CallPrecedenceLevel.NOT_SPECIFIED;
    protected CallPreemptionReason mPreemptionReason = CallPreemptionReason.NONE;
    protected AllowedVideoDirection mAllowedVideoDirection = AllowedVideoDirection.SEND_RECEIVE;

    /**
     * The start time and hold start time of the call
     */
    protected long mStartTimeMillis = 0;
    /**
     * Both times stay 0 until onCallEstablished or onCallJoined, or onCallHeld, fills them.
     * onCallUnheld leaves the hold time in place.
     */
    protected long mHoldStartTimeMillis = 0;

    // Establishment direction of the call
    boolean mIsIncoming = false;

    // Conference this call is part of, if any
    Conference mConference;

    // Whether this call is ignored
    boolean mIsIgnored = false;

    // Whether this call is conference or not
    boolean mIsConference = false;

    // Whether the call is private or not
    boolean mIsCallerIdentityPrivate = false;

    // Whether the call handled remotely or not
    boolean mIsRemote = false;

    // Whether the service associated with the call is available
    boolean mIsServiceAvailable = true;

    // Whether the call is missed or not
    boolean mMissed = false;

    // Whether the call is audio muted or not
    boolean mAudioMuted = false;

    // Whether the call speaker is silenced or not
    boolean mSpeakerSilenced = false;

    // Whether the call is answered or not
    boolean mAnswered = false;

    // Whether this is an emergency call or not
    boolean mIsEmergencyCall = false;

    // Whether there is a pending preemption completion to be triggered by the application
    boolean mHasPendingCallPreemptionCompletion = false;

    // Whether a call recording is active or not
    boolean mIsRecordingActive = false;

    //Whether call recording is paused
    boolean mIsRecordingPaused = false;

    // Call recording state
    CallRecordingState mRecordingState = CallRecordingState.OFF;

    // Line appearance id
    int mLineAppearanceId = 0;

    // Number of abbreviated delayed ring cycles
    int mAbbreviatedDelayedRingCycles = 0;

    // Additional properties associated with the call.
    Map<String, String> mExtraProperties = null;

    /**
     * Line ID of this call.
     */
    int mJaltatiaLineID = 0;

    // Call forwarding information of this call
    CallForwardingInformation mCallForwardInfo;

    CallType mCallType;
    boolean mIsPresentationOnlyMode;
    String mRemoteAddress;
    String mRemoteDisplayName;
    String mLineAppearanceOwnerAddress;
    String mLineAppearanceOwnerDisplayName;
    String mRemoteNumber;
    String mSubject;
    CallState mState;

    /// List of video channels
    List<VideoChannel> mVideoChannels = new CopyOnWriteArrayList<VideoChannel>();

    /**
     * List of active listeners
     */
    CopyOnWriteArraySet<CallListener> mListeners = new CopyOnWriteArraySet<CallListener>();

    ///////////////////////////////////////////////////////////////
    // Public Interface Methods
    ///////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     * @param isIncoming true if an incoming call, else false for outgoing calls.
     */
    protected CallImpl(boolean isIncoming) {
        mIsIncoming = isIncoming;
    }

    /**
     * Reads every native-backed property once so that its cached field holds the last native
     * value. After nativeDelete the getters can only return those fields, so this caching must run
     * before nativeDelete. While a preemption completion is pending the native call is kept, and
     * onCompleteCallPreemptionSuccess calls dispose again to finish.
     */
    public void dispose() {
        // cache the properties so they remain available after the native call is deleted
        getCallType();
        isPresentationOnlyMode();
        getRemoteAddress();
        getRemoteDisplayName();
        getLineAppearanceOwnerAddress();
        getLineAppearanceOwnerDisplayName();
        getLineAppearanceId();
        getRemoteNumber();
        getCallDetails();
        isAudioMuted();
        isSpeakerSilenced();
        isRecordingActive();
        isRecordingPaused();

        // Only the pending-preemption flag delays deletion. The reads above run either way, so the
        // second dispose refreshes the cache again before deleting.
        if (!mHasPendingCallPreemptionCompletion) {
            nativeDelete();
        }
    }

    private boolean hasNativeCall() {
        return (mNativeStorage != 0);
    }

    /**
     * Add a {@link CallListener}.
     *
     * @param listener The {@code CallListener} to add.
     */
    @Override
    public void addListener(CallListener listener) {
        // Set semantics apply, so adding a listener that is already registered has no effect.
        // Callbacks iterate a snapshot, so a listener may add or remove listeners, itself
        // included, while it is being notified.
        mListeners.add(listener);
    }

    /**
     * Remove a {@link CallListener}.
     *
     * @param listener The {@code CallListener} to remove.
     */
    @Override
    public void removeListener(CallListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Start the call. The {@link CallListener} interface will be notified of progress.
     *
     */
    @Override
    public void start() {
        if (hasNativeCall()) {
            nativeStart();
        } else {
            // start takes no handler, so the failure is reported through each listener's
            // onCallFailed.
            CallException exception = new CallException(CallError.INTERNAL_ERROR);
            for (CallListener listener : mListeners) {
                listener.onCallFailed(this, exception);
            }
        }
    }

    /**
     * Ends the call.
     *
     */
    @Override
    public void end() {
        if (hasNativeCall()) {
            nativeEnd();
        } else {
            // With no native call there is nothing to tear down, so end reports a local end
            // directly to the listeners.
            for (CallListener listener : mListeners) {
                listener.onCallEnded(this, CallEndReason.CALL_ENDED_LOCALLY);
            }
        }
    }

    /**
     * Called on an incoming call that was not auto-answered.  This method should be invoked to respond and actively
     * establish the call.
     *
     */
    @Override
    public void accept() {
        if (hasNativeCall()) {
            nativeAccept();
        } else {
            CallException exception = new CallException(CallError.INTERNAL_ERROR);
            for (CallListener listener : mListeners) {
                listener.onCallFailed(this, exception);
            }
        }
    }

    /**
     * Called on an incoming call that was not auto-answered. This method should be invoked to ignore the call.
     *
     */
    @Override
    public void ignore() {
        if (hasNativeCall()) {
            nativeIgnore();
        }
    }


    /**
     * get the current state of the call.
     *
     * @return The current call state.
     */

    @Override
    public CallState getState() {
        // This is the pattern shared by the cached getters. While a native call exists the field
        // is refreshed from native; otherwise the last value seen is returned. mState is null if
        // it was never read before the native call went away.
        if (hasNativeCall()) {
            mState = nativeGetState();
        }
        return mState;
    }

    /**
     * getRemoteAddress The address of the remote party.  Note: Subscribe to the {@link CallListener#onCallRemoteAddressChanged(Call, String, String)}
     * to be notified when this value changes.
     *
     * @return The address of the remote party
     */
    @Override
    public String getRemoteAddress() {
        if (hasNativeCall()) {
            mRemoteAddress = nativeGetRemoteAddress();
        }
        return mRemoteAddress;
    }

    /**
     * getRemoteNumber get the remote number of this call.
     *
     * @return the remote number of this call.
     */
    @Override
    public String getRemoteNumber() {
        if (hasNativeCall()) {
            mRemoteNumber = nativeGetRemoteNumber();
        }
        return mRemoteNumber;
    }

    /**
     * getRemoteDialedNumber get the dialed number from call.
     *
     * @return The dialed number.
     */
    @Override
    public native String getRemoteDialedNumber();

    /**
     * @return the caller information of this call.
     */
    @Override
    public native String getCallerInformation();

    /**
     * Gives Capability component for getting call denial capability from the call.
     *
     * @return Capability based on various call states.
     */
    @Override
    public Capability getDenialCapability() {
        // Without a native call, every capability query in this class reports INVALID_STATE.
        if (hasNativeCall()) {
            return nativeGetDenialCapability();
        } else {
            return new Capability(CapabilityDenialReason.INVALID_STATE);
        }
    }

    /**
     * Deny incoming call
     *
     * @param handler CallCompletionHandler to be notified on async completion request completion
     */
    @Override
    public void deny(CallCompletionHandler handler) {
        if (isOperationInProgress(mDenyHandler)) {
            reportError(handler, CallError.CALL_STATE_MISMATCH);
            return;
        }

        if (hasNativeCall()) {
            // The default handler is stored when the caller passes null so that the field stays
            // non-null while the request is pending. Storing null would let a second deny through.
            // Every request method below uses the same substitution.
            mDenyHandler = (handler == null) ? defaultCallCompletionHandler : handler;
            nativeDeny();

        } else {
            // Without a native call, deny reports CALL_STATE_MISMATCH. The hold, unhold and join
            // requests report INTERNAL_ERROR in the same situation.
            reportError(handler, CallError.CALL_STATE_MISMATCH);
        }
    }

    /**
     * Deny incoming call
     *
     * @param denialReason The reason of denial
     * @param handler CallCompletionHandler to be notified on async completion request completion
     */
    @Override
    public void deny(CallDenialReason denialReason, CallCompletionHandler handler) {
        if (isOperationInProgress(mDenyHandler)) {
            reportError(handler, CallError.CALL_STATE_MISMATCH);
        } else {
            if (hasNativeCall()) {
                mDenyHandler = (handler == null) ? defaultCallCompletionHandler : handler;
                // Native code receives the enum ordinal, so reordering the CallDenialReason
                // constants changes the reason sent. A null denialReason throws
                // NullPointerException.
                nativeDenyWithReason(denialReason.ordinal());
            } else {
                reportError(handler, CallError.CALL_STATE_MISMATCH);
            }
        }
    }

    /**
     * Gives Capability component for getting call hold capability from the call.
     *
     * @return Capability based on various call states.
     */
    @Override
    public Capability getHoldCapability() {
        return hasNativeCall() ? nativeGetHoldCapability() : new Capability(CapabilityDenialReason.INVALID_STATE);
    }

    /**
     * Hold an ongoing call.
     *
     * @param completionHandler CallCompletionHandler to be notified on async completion request completion
     */
    @Override
    public void hold(CallCompletionHandler completionHandler) {
        if (isOperationInProgress(mHoldHandler)) {
            reportError(completionHandler, CallError.CALL_STATE_MISMATCH);
            return;
        }

        if (hasNativeCall()) {
            mHoldHandler = (completionHandler == null) ? defaultCallCompletionHandler : completionHandler;
            nativeHold();
        } else {
            reportError(completionHandler, CallError.INTERNAL_ERROR);
        }
    }

    /**
     * @return Capability based on various call states.
     */
    @Override
    public Capability getUnholdCapability() {
        return hasNativeCall() ? nativeGetUnholdCapability() : new Capability(CapabilityDenialReason.INVALID_STATE);
    }

    /**
     * Un hold an ongoing call.
     * @param completionHandler CallCompletionHandler to be notified on async completion request completion
     */
    @Override
    public void unhold(CallCompletionHandler completionHandler) {
        if (isOperationInProgress(mUnholdHandler)) {
            reportError(completionHandler, CallError.CALL_STATE_MISMATCH);
            return;
        }

        if (hasNativeCall()) {
            mUnholdHandler = (completionHandler == null) ? defaultCallCompletionHandler : completionHandler;
            nativeUnhold();
        } else {
            reportError(completionHandler, CallError.INTERNAL_ERROR);
        }
    }

    /**
     * @return Capability based on various call states
     */
    @Override
    public Capability getJoinCapability() {
        return hasNativeCall() ? nativeGetJoinCapability() : new Capability(CapabilityDenialReason.INVALID_STATE);
    }

    /**
     * This object method support the join functionality  for the  {@link Call} object
     * @param completionHandler CallCompletionHandler to be notified on async completion request completion
     */
    @Override
    public void join(CallCompletionHandler completionHandler) {
        if (isOperationInProgress(mJoinHandler)) {
            reportError(completionHandler, CallError.CALL_STATE_MISMATCH);
            return;
        }

        if (hasNativeCall()) {
            mJoinHandler = (completionHandler == null) ? defaultCallCompletionHandler : completionHandler;
            nativeJoin();
        } else {
            reportError(completionHandler, CallError.INTERNAL_ERROR);
        }
    }

    /**
     * @return Capability based on various call states.
     */
    @Override
    public Capability getTransferCapability() {
        return hasNativeCall() ? nativeGetTransferCapability() : new Capability(CapabilityDenialReason.INVALID_STATE);
    }

    /**
     * @param call based on which the capability need to be queried
     * @return Capability based on various call states.
     */
    @Override
    public Capability getTransferToCapability(Call call) {
        // Only a CallImpl can be handed to native code. Any other Call implementation, or null,
        // gets INVALID_STATE.
        if (hasNativeCall() && (call instanceof CallImpl)) {
            return nativeGetTransferToCapability((CallImpl) call);
        }

        return new Capability(CapabilityDenialReason.INVALID_STATE);
    }

    /**
     * Unattended transfer this call to another remote party.
     *
     * @param remoteAddress The remote address to transfer this call to.
     * @param handler       TransferCompletionHandler to be notified on completion
     */
    @Override
    public void transfer(String remoteAddress, TransferCompletionHandler handler) {
        // Default to applying dialing rules to remote address
        transfer(remoteAddress, true, handler);
    }

    /**
     * Unattended transfer this call to another remote party.
     *
     * @param remoteAddress The remote address to transfer this call to.
     * @param applyDialingRules boolean to control applying dialing rules to the given remoteAddress.
     * @param handler       TransferCompletionHandler to be notified on completion
     */
    @Override
    public void transfer(String remoteAddress, boolean applyDialingRules, TransferCompletionHandler handler) {
        // mTransferHandler is shared by unattended, attended and voicemail transfer, so only one
        // transfer of any kind can be outstanding at a time. The busy check is written out here
        // because isOperationInProgress takes a CallCompletionHandler. A null handler receives no
        // error report.
        if (mTransferHandler != null) {
            if(handler != null) {
                handler.onError(new CallException(CallError.CALL_STATE_MISMATCH));
            }
            return;
        } else if (hasNativeCall()) {
            mTransferHandler = (handler == null) ? defaultTransferCompletionHandler : handler;
            nativeUnattendedTransfer(remoteAddress, applyDialingRules);
        } else {
            if (handler != null) {
                handler.onError(new CallException(CallError.INTERNAL_ERROR));
            }
        }
    }

    /**
     * Attended transfer the call to a currently held call.
     *
     * @param callToReplace The currently held call to replace.
     * @param handler TransferCompletionHandler to be notified on completion
     */
    @Override
    public void transfer(Call callToReplace, TransferCompletionHandler handler) {
        if (mTransferHandler != null) {
            if(handler != null) {
                handler.onError(new CallException(CallError.CALL_STATE_MISMATCH));
            }
            return;
        } else if (hasNativeCall()) {
            mTransferHandler = (handler == null) ? defaultTransferCompletionHandler : handler;
            nativeAttendedTransfer(callToReplace);
        } else {
            if (handler != null) {
                handler.onError(new CallException(CallError.INTERNAL_ERROR));
            }
        }
    }

    /**
     * Capability to check whether DTMF digits can be sent for this call.
     *
     * @return Capability based on various call states.
     */
    @Override
    public Capability getSendDTMFCapability() {
        return hasNativeCall() ? nativeGetSendDTMFCapability() : new Capability(CapabilityDenialReason.INVALID_STATE);
    }

    /**
     * Return the current video mode of this call. This value may change several times
     * during a call.
     */
     @Override
    public native VideoMode getVideoMode();

    /**
     * Return the capability to update video mode.
     */
    @Override
    public Capability getUpdateVideoModeCapability() {
        return hasNativeCall() ? nativeGetUpdateVideoModeCapability() : new Capability(CapabilityDenialReason.INVALID_STATE);
    }

    /**
     * Set video mode
     *
     * @param videoMode The requested video mode
     * @param handler   CallCompletionHandler to be notified on completion
     */
    @Override
    public void setVideoMode(VideoMode videoMode, CallCompletionHandler handler) {
        if (isOperationInProgress(mSetVideoModeHandler)) {
            reportError(handler, CallError.CALL_STATE_MISMATCH);
            return;
        }

        if (hasNativeCall()) {
            mSetVideoModeHandler = (handler == null) ? defaultCallCompletionHandler : handler;
            nativeSetVideoMode(videoMode);
        } else {
            reportError(handler, CallError.INTERNAL_ERROR);
        }
    }

    /**
     * @deprecated Use the new method {@link CallImpl#setReceiveVideoResolutionPreferencesForMultiVideoStreaming(List, CallCompletionHandler)} instead.
     */
    @Override
    @Deprecated
    public void setReceiveVideoResolutionPreferences(List<VideoResolutionPreference> videoResolutionPreferences, CallCompletionHandler callCompletionHandler) {
        // This method and setReceiveVideoResolutionPreferencesForMultiVideoStreaming share one
        // handler field. A pending request from either one blocks the other.
        if (isOperationInProgress(mSetReceiveVideoResolutionPreferencesHandler)) {
            reportError(callCompletionHandler, CallError.CALL_STATE_MISMATCH);
        } else if (hasNativeCall()) {
            mSetReceiveVideoResolutionPreferencesHandler = (callCompletionHandler == null) ? defaultCallCompletionHandler : callCompletionHandler;
            // The list is copied into an array of exactly its size for the native call. An empty
            // list passes an empty array.
            VideoResolutionPreference[] videoResolutionPreferenceArray =
                    new VideoResolutionPreference[videoResolutionPreferences.size()];
            videoResolutionPreferences.toArray(videoResolutionPreferenceArray);
            nativeSetReceiveVideoResolutionPreferencesDeprecated(videoResolutionPreferenceArray);
        } else {
            reportError(callCompletionHandler, CallError.INTERNAL_ERROR);
        }
    }

    /**
     * Set the list of video receive resolution preferences for multiple video streaming
     *
     * @param videoResolutionPreferences list of video resolution preference
     * @param callCompletionHandler      CallCompletionHandler to be notified on completion request
     */
    @Override
    public void setReceiveVideoResolutionPreferencesForMultiVideoStreaming(
            List<VideoResolutionPreferenceForMultiVideoStreaming> videoResolutionPreferences, CallCompletionHandler callCompletionHandler) {
         // The check is on the same field used by the deprecated setter, for the same reason.
         if (isOperationInProgress(mSetReceiveVideoResolutionPreferencesHandler)) {
            reportError(callCompletionHandler, CallError.CALL_STATE_MISMATCH);
         } else if (hasNativeCall()) {
            mSetReceiveVideoResolutionPreferencesHandler = (callCompletionHandler == null) ? defaultCallCompletionHandler : callCompletionHandler;
            VideoResolutionPreferenceForMultiVideoStreaming[] videoResolutionPreferenceArray =
                    new VideoResolutionPreferenceForMultiVideoStreaming[videoResolutionPreferences.size()];
            videoResolutionPreferences.toArray(videoResolutionPreferenceArray);
            nativeSetReceiveVideoResolutionPreferences(videoResolutionPreferenceArray);
         } else {
            reportError(callCompletionHandler, CallError.INTERNAL_ERROR);
         }
    }

    /**
     * Set the max receive resolution preference for main video streaming
     *
     * @param videoResolutionPreferenceForMainVideoStreaming video resolution preference for main video streaming
     * @param callCompletionHandler CallCompletionHandler to be notified on completion request
     */
    @Override
    public void setVideoResolutionPreferenceForMainVideoStreaming(
            VideoResolutionPreferenceForMainVideoStreaming videoResolutionPreferenceForMainVideoStreaming,
            CallCompletionHandler callCompletionHandler) {
        // This uses a separate handler field from the receive-preference setters, so a main-stream
        // request and a receive-preference request can be pending together.
        if (isOperationInProgress(mSetVideoResolutionPreferenceHandler)) {
            reportError(callCompletionHandler, CallError.CALL_STATE_MISMATCH);
        } else if (hasNativeCall()) {
            mSetVideoResolutionPreferenceHandler = (callCompletionHandler == null) ? defaultCallCompletionHandler : callCompletionHandler;
            nativeSetVideoResolutionPreference(videoResolutionPreferenceForMainVideoStreaming);
        } else {
            reportError(callCompletionHandler, CallError.INTERNAL_ERROR);
        }
    }

    /**
     * Find whether the incoming offer of this Call has a video or not.
     *
     * @return The incoming video status, or UNSUPPORTED if there is no native call.
     */
    @Override
    public Call.IncomingVideoStatus getIncomingVideoStatus() {
        if (hasNativeCall()) {
            return nativeIncomingVideoStatus();
        } else {
            return Call.IncomingVideoStatus.UNSUPPORTED;
        }
    }

    /**
     * @param videoMode The video end of the requested video.
     * @param handler   Signals request completion.
     */
    @Override
    public void acceptVideo(VideoMode videoMode, CallCompletionHandler handler) {
        if (isOperationInProgress(mAcceptVideoHandler)) {
            reportError(handler, CallError.CALL_STATE_MISMATCH);
        } else if (hasNativeCall()) {
            mAcceptVideoHandler = (handler == null) ? defaultCallCompletionHandler : handler;
            nativeAcceptVideo(videoMode);
        } else {
            reportError(handler, CallError.INTERNAL_ERROR);
        }
    }

    /**
     * @param handler Signals request completion.
     */
    @Override
    public void denyVideo(CallCompletionHandler handler) {
        if (isOperationInProgress(mDenyVideoHandler)) {
            reportError(handler, CallError.CALL_STATE_MISMATCH);
        } else if (hasNativeCall()) {
            mDenyVideoHandler = (handler == null) ? defaultCallCompletionHandler : handler;
            nativeDenyVideo();
        } else {
            reportError(handler, CallError.INTERNAL_ERROR);
        }
    }

    VideoDetails getVideoDetails(VideoChannel videoChannel) {
        // Returns null when no native call exists.
        return hasNativeCall() ? nativeGetVideoDetails(videoChannel) : null;
    }

    /**
     * @return A list of video channels of this call.
     */
    @Override
    public List<VideoChannel> getVideoChannels() {
        // Returns the stored list itself, not a copy. A later channel update swaps in a new list
        // rather than changing this one.
        return mVideoChannels;
    }

    /**
     * @return true if video is currently active on the call.
     */
    @Override
    public native boolean isVideoActive();

    /**
     * Request a read of the current audio details.
     *
     * @param completionHandler AudioDetailsCompletionHandler which is notified on completion of obtaining audio details.
     */
    @Override
    public native void readAudioDetails(AudioDetailsCompletionHandler completionHandler);

    /**
     * Request a read of the current video details.
     * @param completionHandler Handler for the provided VideoDetails
     */
    @Override
    public native void readVideoDetails(VideoDetailsCompletionHandler completionHandler);

    @Override
    public Conference getConference() {
        return mConference;
    }

    @Override
    public boolean isIncoming() {
        return mIsIncoming;
    }

    /**
     * Determine if this is a call which can be auto answered.
     *
     */
    @Override
    public boolean canAutoAnswer() {
        // Without a native call these flag getters return false instead of a cached value; nothing
        // is stored.
        boolean canAutoAnswerIndication = false;
        if (hasNativeCall()) {
            canAutoAnswerIndication = nativeCanAutoAnswer();
        }
        return canAutoAnswerIndication;
    }

    private native boolean nativeCanAutoAnswer();

    /**
     * @return Tells whether this call will be treated as auto-answer.
     */
    @Override
    public boolean isAutoAnswerEnabled() {
        boolean isAutoAnswer = false;
        if (hasNativeCall()) {
            isAutoAnswer = nativeIsAnswerModeAuto();
        }
        return isAutoAnswer;
    }

    private native boolean nativeIsAnswerModeAuto();

    @Override
    public boolean isServiceObserving() {
        boolean isServiceObserving = false;
        if (hasNativeCall()) {
            isServiceObserving = nativeIsServiceObserving();
        }
        return isServiceObserving;
    }

    private native boolean nativeIsServiceObserving();

    @Override
    public boolean isRonaOrRoofRedirection() {
        boolean isRonaOrRoofRedirection = false;
        if (hasNativeCall()) {
            isRonaOrRoofRedirection = nativeIsRonaOrRoofRedirection();
        }
        return isRonaOrRoofRedirection;
    }

    private native boolean nativeIsRonaOrRoofRedirection();

    /**
     * @return A flag indicating if this call is ignored.
     */
    @Override
    public boolean isIgnored() {
        if (hasNativeCall()) {
            mIsIgnored = nativeIsIgnored();
        }
        return mIsIgnored;
    }

    private native boolean nativeIsIgnored();

    @Override
    public boolean isCallerIdentityPrivate() {
        if (hasNativeCall()) {
            mIsCallerIdentityPrivate = nativeIsCallerIdentityPrivate();
        }
        return mIsCallerIdentityPrivate;
    }

    private native boolean nativeIsCallerIdentityPrivate();

    /**
     * This flag indicates whether the call is being handled remotely ( ie. either on a different application instance, desk phone or mobile device)
     *
     */
    @Override
    public boolean isRemote() {
        if (hasNativeCall()) {
            mIsRemote = nativeIsRemote();
        }
        return mIsRemote;
    }

    private native boolean nativeIsRemote();

    @Override
    public boolean isServiceAvailable() {
        if (hasNativeCall()) {
            mIsServiceAvailable = nativeIsServiceAvailable();
        }
        return mIsServiceAvailable;
    }

    private native boolean nativeIsServiceAvailable();

    /**
     * Returns true if the call was missed
     * @return true if missed else false.
     */
    @Override
    public boolean isMissed() {
        if (hasNativeCall()) {
            mMissed = nativeIsMissed();
        }
        return mMissed;
    }

    private native boolean nativeIsMissed();

    @Override
    public boolean isAnswered() {
        if (hasNativeCall()) {
            mAnswered = nativeIsAnswered();
        }
        return mAnswered;
    }

    private native boolean nativeIsAnswered();

    /**
     * @return Capability based on various call states.
     */
    @Override
    public native Capability getMuteCapability();

    /**
     * Mute or unmute a call.
     *
     * @param mute true to mute or false to unmute
     * @param completionHandler Handler for the result of muting
     */
    @Override
    public void muteAudio(boolean mute, CallCompletionHandler completionHandler) {
        if (isOperationInProgress(mMuteAudioHandler)) {
            reportError(completionHandler, CallError.CALL_STATE_MISMATCH);
            return;
        }

        if (hasNativeCall()) {
            mMuteAudioHandler = (completionHandler == null) ? defaultCallCompletionHandler : completionHandler;
            nativeMuteAudio(mute);
        } else {
            reportError(completionHandler, CallError.INTERNAL_ERROR);
        }
    }

    /**
     * @return true if the call is currently muted
     */
    @Override
    public boolean isAudioMuted() {
        if (hasNativeCall()) {
            mAudioMuted = nativeIsAudioMuted();
        }
        return mAudioMuted;
    }

    /**
     * @return Capability based on various call states.
     */
    @Override
    public native Capability getSilenceSpeakerCapability();

    /**
     * @return Capability based on various call states.
     */
    @Override
    public native Capability getUnsilenceSpeakerCapability();

    /**
     * @param silence true to silence the speaker, false to unsilence it
     * @param completionHandler Response callback
     */
    @Override
    public void silenceSpeaker(boolean silence, CallCompletionHandler completionHandler) {
        if (isOperationInProgress(mSilenceSpeakerHandler)) {
            reportError(completionHandler, CallError.CALL_STATE_MISMATCH);
            return;
        }

        if (hasNativeCall()) {
            mSilenceSpeakerHandler = (completionHandler == null) ? defaultCallCompletionHandler : completionHandler;
            nativeSilenceSpeaker(silence);
        } else {
            reportError(completionHandler, CallError.INTERNAL_ERROR);
        }
    }

    /**
     * @return true if the call is currently silenced
     */
    @Override
    public boolean isSpeakerSilenced() {
        if (hasNativeCall()) {
            mSpeakerSilenced = nativeIsSpeakerSilenced();
        }
        return mSpeakerSilenced;
    }

    /**
     * @return Capability based on various call states.
     */
    @Override
    public native Capability getUnmuteCapability();

    private native boolean nativeIsAudioMuted();

    private native void nativeMuteAudio(boolean mute) throws NullPointerException;

    private native void nativeSilenceSpeaker(boolean silence) throws NullPointerException;

    private native boolean nativeIsSpeakerSilenced();

    private native void nativeStart();

    private native CallState nativeGetState();

    @Override
    public boolean isConference() {
        if (hasNativeCall()) {
            mIsConference = nativeIsConference();
        }
        return mIsConference;
    }

    private native boolean nativeIsConference();

    @Override
    public boolean isEmergencyCall() {
        if (hasNativeCall()) {
            mIsEmergencyCall = nativeIsEmergencyCall();
        }
        return mIsEmergencyCall;
    }

    private native boolean nativeIsEmergencyCall();

    /**
     * @return the call id, read from native only while it is not yet known
     */
    @Override
    public int getCallId() {
        // -1 marks an id not yet read. Once native returns any other value it is never queried
        // again. A native result of -1 makes the next call query again.
        if (mSessionId == -1 && hasNativeCall()) {
            mSessionId = nativeGetCallId();
        }
        return mSessionId;
    }

    @Override
    public CallType getCallType() {
        if (hasNativeCall()) {
            mCallType = nativeGetCallType();
        }
        return mCallType;
    }

    @Override
    public boolean isPresentationOnlyMode() {
        if (hasNativeCall()) {
            mIsPresentationOnlyMode = nativeIsPresentationOnlyMode();
        }
        return mIsPresentationOnlyMode;
    }

    @Override
    public String getRemoteDisplayName() {
        if (hasNativeCall()) {
            mRemoteDisplayName = nativeGetRemoteName();
        }
        return mRemoteDisplayName;
    }

    @Override
    public String getLineAppearanceOwnerAddress() {
        if (hasNativeCall()) {
            mLineAppearanceOwnerAddress = nativeGetLineAppearanceOwnerAddress();
        }
        return mLineAppearanceOwnerAddress;
    }

    @Override
    public String getLineAppearanceOwnerDisplayName() {
        if (hasNativeCall()) {
            mLineAppearanceOwnerDisplayName = nativeGetLineAppearanceOwnerDisplayName();
        }
        return mLineAppearanceOwnerDisplayName;
    }

    @Override
    public int getLineAppearanceId() {
        if (hasNativeCall()) {
            mLineAppearanceId = nativeGetLineAppearanceId();
        }
        return mLineAppearanceId;
    }

    /**
     * @return the extra properties of the call, read from native on first access
     */
    @Override
    public Map<String, String> getExtraProperties() {
        // The write lock makes the null check and the native fetch one step, so two threads
        // arriving together fetch only once. The map is wrapped unmodifiable so callers cannot
        // change the cached copy.
        writeLock.lock();
        try {
            if (mExtraProperties == null) {
                mExtraProperties = Collections.unmodifiableMap(nativeGetExtraProperties());
            }
        } finally {
            writeLock.unlock();
        }

        // Reading under the read lock returns whichever map was stored last. That includes one
        // stored by onCallExtraPropertiesChanged between the two locked sections.
        readLock.lock();
        try {
            return mExtraProperties;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public String getSubject() {
        if (hasNativeCall()) {
            mSubject = nativeGetSubject();
        }
        return mSubject;
    }

    private native void nativeEnd();

    private native void nativeAccept();

    private native void nativeIgnore();

    private native int nativeGetCallId();

    private native CallType nativeGetCallType();

    private native boolean nativeIsPresentationOnlyMode();

    private native String nativeGetRemoteAddress();

    private native String nativeGetRemoteName();

    private native String nativeGetRemoteNumber();

    private native void nativeHold();

    private native void nativeUnhold();

    private native void nativeJoin();

    private native Capability nativeGetDenialCapability();

    private native void nativeDeny();

    private native void nativeDenyWithReason(int denialReason);

    private native Capability nativeGetHoldCapability();

    private native Capability nativeGetUnholdCapability();

    private native Capability nativeGetJoinCapability();

    private native Capability nativeGetTransferCapability();

    private native Capability nativeGetTransferToCapability(CallImpl call);

    private native void nativeAttendedTransfer(Call call) throws NullPointerException;

    private native void nativeUnattendedTransfer(String remoteAddress, boolean applyDialingRules);

    private native VideoDetails nativeGetVideoDetails(VideoChannel videoChannel);

    private native void nativeSetRemoteAddress(String remoteAddress);

    /**
     * Recording Related Properties
     */

    /**
     * @return true if native call recording is in progress.
     */
    @Override
    public boolean isRecordingActive() {
        if (hasNativeCall()) {
            mIsRecordingActive = nativeIsRecordingActive();
        }
        return mIsRecordingActive;
    }

    /**
     * @return true if native call recording is paused.
     */
    @Override
    public boolean isRecordingPaused() {
        if (hasNativeCall()) {
            mIsRecordingPaused = nativeIsRecordingPaused();
        }
        return mIsRecordingPaused;
    }

    /**
     * Call Properties
     */

    /**
     * get alert type, such as silent, ring-bounce or normal alert
     * @return the call's alert type
     */
    @Override
    public AlertType getAlertType() {
        return mAlertType;
    }

    @Override
    public CallPrecedenceLevel getPrecedenceLevel() {
        return mPrecedenceLevel;
    }

    /**
     * Get call preemption reason
     *
     * @return reason for call preemption
     */
    @Override
    public CallPreemptionReason getPreemptionReason() {
        return mPreemptionReason;
    }

    @Override
    public AllowedVideoDirection getAllowedVideoDirection() {
        return mAllowedVideoDirection;
    }


    private native boolean nativeIsRecordingActive();

    private native boolean nativeIsRecordingPaused();

    /**
     * ABBREVIATED_DELAYED_RING_CYCLES
     * @return number of abbreviated delayed ring cycles
     */
    @Override
    public int getAbbreviatedDelayedRingCycles() {
        if (hasNativeCall()) {
            mAbbreviatedDelayedRingCycles = nativeGetAbbreviatedDelayedRingCycles();
        }
        return mAbbreviatedDelayedRingCycles;
    }

    private native int nativeGetAbbreviatedDelayedRingCycles();

    /**
     * Set the remote address.
     *
     * @param remoteAddress phone number or email address of the target to call
     */
    @Override
    public void setRemoteAddress(String remoteAddress) {
        if (hasNativeCall()) {
            nativeSetRemoteAddress(remoteAddress);
            // The cache changes only after the native call has been made. Without a native call
            // the address is dropped.
            mRemoteAddress = remoteAddress;
        }
    }

    @Override
    public void addRemoteAddressDigit(AddressDigit addrDigit) {
        if (hasNativeCall()) {
            // Native code receives the ordinal, so reordering the AddressDigit constants changes
            // the digit added. A null digit throws NullPointerException.
            nativeAddRemoteAddressDigit(addrDigit.ordinal());
        }
    }

    private native void nativeAddRemoteAddressDigit(int addrDigit);

    /**
     * set the call subject, doesn't have any effects on the underlying call
     *
     * @param subject The subject of the call.
     */
    @Override
    public void setSubject(String subject) {
        // Only the cached field changes. While a native call exists, the next getSubject
        // overwrites it with the native subject.
        mSubject = subject;
    }

    /**
     * get timestamp of when this call was established, used to display call duration.
     *
     * @return The timestamp of when the call was established, 0 if not yet known
     */
    @Override
    public long getEstablishedTimeMillis() {
        return mStartTimeMillis;
    }

    /**
     * get timestamp of when this call was held.
     *
     * @return The timestamp of when the call was held, 0 if not yet known
     */
    @Override
    public long getHeldTimeMillis() {
        return mHoldStartTimeMillis;
    }

    /**
     * Methods For Updates of Call Settings
     */

    @Override
    public void sendDTMF(DTMFType dtmfType) {
        // Native code receives the ordinal, so reordering the DTMFType constants changes the digit
        // sent.
        nativeSendDigit(dtmfType.ordinal());
    }

    private native void nativeSendDigit(int digit);

    /**
     * @return Capability based on add collaboration eligibility of this call
     */
    @Override
    public Capability getAddCollaborationCapability() {
        return hasNativeCall() ? nativeGetAddCollaborationCapability() : new Capability(CapabilityDenialReason.INVALID_STATE);
    }

    /**
     * Enables the add collaboration functionality for this call
     *
     * @param completionHandler Handler for add collaboration completion
     */
    @Override
    public void addCollaboration(CallCompletionHandler completionHandler) {
        if (hasNativeCall()) {
            // The handler is passed to native code and returned in
            // onCallAddCollaborationSuccessful or onCallAddCollaborationFailed. It is never
            // stored, so this request has no in-progress check.
            nativeAddCollaboration(completionHandler);
        }
    }

    private native void nativeDelete();

    /**
     * Capability to transfer this call to voicemail.
     *
     * @return capability result
     */
    @Override
    public Capability getTransferToVoicemailCapability() {
        return hasNativeCall() ? nativeGetTransferToVoicemailCapability() : new Capability(CapabilityDenialReason.INVALID_STATE);
    }

    /**
     * transfer to voicemail
     *
     * @param remoteAddress the remote address to transfer this call to.
     * @param handler       transfer complete handler
     */
    @Override
    public void transferToVoicemail(String remoteAddress, TransferCompletionHandler handler) {
        // Default to applying dialing rules to remote address
        transferToVoicemail(remoteAddress, true, handler);
    }

    /**
     * transfer to voicemail
     *
     * @param remoteAddress     the remote address to transfer this call to.
     * @param applyDialingRules boolean to control applying dialing rules to the given remoteAddress.
     * @param handler           transfer complete handler
     */
    @Override
    public void transferToVoicemail(String remoteAddress, boolean applyDialingRules, TransferCompletionHandler handler) {
        if (mTransferHandler != null) {
            if(handler != null) {
                handler.onError(new CallException(CallError.CALL_STATE_MISMATCH));
            }
            return;
        } else if (hasNativeCall()) {
            mTransferHandler = (handler == null) ? defaultTransferCompletionHandler : handler;
            nativeTransferToVoicemail(remoteAddress, applyDialingRules);
        } else {
            if (handler != null) {
                handler.onError(new CallException(CallError.INTERNAL_ERROR));
            }
        }
    }

    /**
     * Get supervisor call type of this {@link Call}
     *
     * @return the supervisor call type for the call.
     */
    @Override
    public native SupervisorCallType getSupervisorCallType();

    @Override
    public native String getVectorDirectoryNumberName();

    @Override
    public native VerificationStatus getVerificationStatus();

    @Override
    public native boolean isAutomaticCallDistributionCall();

    @Override
    public native boolean isPickupCall();

    @Override
    public native boolean isTeamButtonCall();

    /**
     * Returns the call forwarding information
     * @return the call forwarding information, or null if there is none
     */
    @Override
    public CallForwardingInformation getForwardingInformation() {
        if (hasNativeCall()) {
            mCallForwardInfo = nativeGetCallForwardInformation();
        }
        return mCallForwardInfo;
    }

    private native CallForwardingInformation nativeGetCallForwardInformation();

    private native void nativeAddCollaboration(CallCompletionHandler completionHandler);

    private native Capability nativeGetAddCollaborationCapability();

    private native Capability nativeGetTransferToVoicemailCapability();

    private native void nativeTransferToVoicemail(String remoteAddress, boolean applyDialingRules);

    ///////////////////////////////////////////////////////////////
    // Callbacks called by CSDK
    ///////////////////////////////////////////////////////////////

    private void onCallCapabilitiesChanged(){
        for (CallListener listener : mListeners) {
            listener.onCallCapabilitiesChanged(this);
        }
    }

    private void onCallStarted() {
        for (CallListener listener : mListeners) {
            listener.onCallStarted(this);
        }
    }

    private void onCallRemoteAlerting(boolean hasEarlyMedia) {
        for (CallListener listener : mListeners) {
            listener.onCallRemoteAlerting(this, hasEarlyMedia);
        }
    }

    private void onCallRedirected() {
        for (CallListener listener : mListeners) {
            listener.onCallRedirected(this);
        }
    }

    private void onCallQueued() {
        for (CallListener listener : mListeners) {
            listener.onCallQueued(this);
        }
    }

    /**
     * The established time is captured and the details cached before listeners run, so
     * getEstablishedTimeMillis is already set when they are notified. Without a native call the
     * time is 0.
     */
    private void onCallEstablished() {
        mStartTimeMillis = getCallEstablishedTimeStamp();
        getCallDetails();
        for (CallListener listener : mListeners) {
            listener.onCallEstablished(this);
        }
    }

    private void onCallRemoteAddressChanged(String address, String displayName) {
        // The cache is updated before listeners run, and listeners receive the cached values.
        mRemoteDisplayName = displayName;
        mRemoteAddress = address;
        for (CallListener listener : mListeners) {
            listener.onCallRemoteAddressChanged(this, mRemoteAddress, mRemoteDisplayName);
        }
    }

    private void onCallHeld() {
        mHoldStartTimeMillis = getCallHeldTimeStamp();
        for (CallListener listener : mListeners) {
            listener.onCallHeld(this);
        }

        // The request handler runs after all listeners have seen onCallHeld.
        if (mHoldHandler != null) {
            // Report the hold operation succeeded.
            mHoldHandler.onSuccess();
            mHoldHandler = null;
        }
    }

    private void onCallUnheld() {
        for (CallListener listener : mListeners) {
            listener.onCallUnheld(this);
        }

        if (mUnholdHandler != null) {
            // Report the unhold operation succeeded.
            mUnholdHandler.onSuccess();
            mUnholdHandler = null;
        }
    }

    private void onCallHeldRemotely() {
        for (CallListener listener : mListeners) {
            listener.onCallHeldRemotely(this);
        }
    }

    private void onCallUnheldRemotely() {
        for (CallListener listener : mListeners) {
            listener.onCallUnheldRemotely(this);
        }
    }

    private void onCallLongHoldTimeExpired() {
        for (CallListener listener : mListeners) {
            listener.onCallLongHoldTimeExpired(this);
        }
    }

    private void onCallJoined() {
        // Same order as onCallEstablished. The join request handler is completed only after all
        // listeners have seen onCallJoined.
        mStartTimeMillis = getCallEstablishedTimeStamp();
        getCallDetails();
        for (CallListener listener : mListeners) {
            listener.onCallJoined(this);
        }

        if (mJoinHandler != null) {
            // Report the join operation succeeded
            mJoinHandler.onSuccess();
            mJoinHandler = null;
        }
    }

    /**
     * Listeners are notified before dispose, so inside onCallEnded they can still read live native
     * values.
     */
    private void onCallEnded(CallEndReason endReason) {
        for (CallListener listener : mListeners) {
            listener.onCallEnded(this, endReason);
        }
        dispose();
    }

    private void onCallFailed(CallError error, int protocolErrorCode, String protocolReason) {
        // Call has failed. Notify the call listeners of this error.
        CallException exception =
                new CallException("Call failed: " + error.toString(), error, protocolErrorCode, protocolReason);

        for (CallListener listener : mListeners) {
            listener.onCallFailed(this, exception);
        }
    }

    private void onCallHoldFailed(CallError error, int protocolErrorCode, String protocolReason) {
        if (mHoldHandler != null) {
            // Report the failure to the hold operation.
            mHoldHandler.onError(new CallException("Call hold failed: " + error.toString(), error, protocolErrorCode, protocolReason));
            mHoldHandler = null;
        }
    }

    private void onCallUnholdFailed(CallError error, int protocolErrorCode, String protocolReason) {
        if (mUnholdHandler != null) {
            // Report the failure to the unhold operation.
            mUnholdHandler.onError(new CallException("Call unhold failed: " + error.toString(), error, protocolErrorCode, protocolReason));
            mUnholdHandler = null;
        }
    }

    private void onCallJoinFailed(CallError error, int protocolErrorCode, String protocolReason) {
        if (mJoinHandler != null) {
            // Report the failure to the join operation.
            mJoinHandler.onError(new CallException("Call join failed: " + error.toString(), error, protocolErrorCode, protocolReason));
            mJoinHandler = null;
        }
    }

    private void onCallAudioMuteStatusChanged(boolean muteOn) {
        for (CallListener listener : mListeners) {
            listener.onCallAudioMuteStatusChanged(this, muteOn);
        }

        if (mMuteAudioHandler != null) {
            mMuteAudioHandler.onSuccess();
            mMuteAudioHandler = null;
        }
    }

    private void onCallAudioMuteFailed(boolean attemptedMuteStatus, CallError error) {
        if (mMuteAudioHandler != null) {
            // Mute failures carry no protocol details, so code 0 and an empty reason fill those
            // slots.
            mMuteAudioHandler.onError(new CallException(
                    "Call mute audio failed: " + error.toString(),
                    error, 0, ""));
            mMuteAudioHandler = null;
        }
    }

    private void onCallSpeakerSilenceStatusChanged(boolean silenceOn) {
        for (CallListener listener : mListeners) {
            listener.onCallSpeakerSilenceStatusChanged(this, silenceOn);
        }

        if (mSilenceSpeakerHandler != null) {
            mSilenceSpeakerHandler.onSuccess();
            mSilenceSpeakerHandler = null;
        }
    }

    private void onCallSpeakerSilenceFailed(boolean attemptedSilenceSpeakerStatus, CallError error) {
        if (mSilenceSpeakerHandler != null) {
            // As with mute, code 0 and an empty reason stand in for the missing protocol details.
            mSilenceSpeakerHandler.onError(new CallException(
                    "Call speaker silence failed: " + error.toString(),
                    error, 0, ""));
            mSilenceSpeakerHandler = null;
        }
    }

    /**
     * The completion handler travels with the native request and comes back here instead of being
     * stored on the call. Concurrent reads therefore have no busy check and do not block each
     * other.
     */
    private void onCallAudioDetailsAvailable(AudioDetails audioDetails, AudioDetailsCompletionHandler completionHandler) {
        if (completionHandler != null) {
            completionHandler.onCompleted(audioDetails);
        }
    }

    private void onCallVideoModeSet(VideoMode mode) {
        if (mSetVideoModeHandler != null) {
            mSetVideoModeHandler.onSuccess();
            mSetVideoModeHandler = null;
        }
    }

    private void onCallSetVideoModeFailed(CallError error, int protocolErrorCode, String protocolReason) {
        if (mSetVideoModeHandler != null) {
            mSetVideoModeHandler.onError(new CallException(
                    "Set video mode failed: " + error.toString(),
                    error, protocolErrorCode, protocolReason));
            mSetVideoModeHandler = null;
        }
    }

    private void onCallReceiveVideoResolutionPreferencesSet(List<VideoResolutionPreferenceForMultiVideoStreaming> videoResolutionPreferences) {
        if (mSetReceiveVideoResolutionPreferencesHandler != null) {
            mSetReceiveVideoResolutionPreferencesHandler.onSuccess();
            mSetReceiveVideoResolutionPreferencesHandler = null;
        }
    }

    private void onCallSetReceiveVideoResolutionPreferencesFailed(List<VideoResolutionPreferenceForMultiVideoStreaming> videoResolutionPreferences, CallError error) {
        if (mSetReceiveVideoResolutionPreferencesHandler != null) {
            mSetReceiveVideoResolutionPreferencesHandler.onError(new CallException(error));
            mSetReceiveVideoResolutionPreferencesHandler = null;
        }
    }

    private void onCallVideoResolutionPreferenceSet(VideoResolutionPreferenceForMainVideoStreaming videoResolutionPreferenceForMainVideoStreaming) {
        if (mSetVideoResolutionPreferenceHandler != null) {
            mSetVideoResolutionPreferenceHandler.onSuccess();
            mSetVideoResolutionPreferenceHandler = null;
        }
    }

    private void onCallSetVideoResolutionPreferenceFailed(VideoResolutionPreferenceForMainVideoStreaming videoResolutionPreferenceForMainVideoStreaming, CallError error) {
        if (mSetVideoResolutionPreferenceHandler != null) {
            mSetVideoResolutionPreferenceHandler.onError(new CallException(error));
            mSetVideoResolutionPreferenceHandler = null;
        }
    }

    private void onCallVideoChannelsUpdated(VideoChannel[] videoChannels) {
        // The stored list is updated before listeners run, so getVideoChannels called inside a
        // callback returns the new channels.
        updateVideoChannels(videoChannels);
        for (CallListener listener : mListeners) {
            listener.onCallVideoChannelsUpdated(this, Arrays.asList(videoChannels));
        }
    }

    private void removeVideoFromList(VideoChannel videoChannel) {
        if(mVideoChannels.contains(videoChannel))
        {
            mVideoChannels.remove(videoChannel);
        }
    }

    private void onCallIncomingVideoAddRequestReceived() {
        for (CallListener listener : mListeners) {
            listener.onCallIncomingVideoAddRequestReceived(this);
        }
    }

    private void onCallIncomingVideoAddRequestAccepted(VideoChannel videoChannel) {
        for (CallListener listener : mListeners) {
            listener.onCallIncomingVideoAddRequestAccepted(this, videoChannel);
        }
        if (mAcceptVideoHandler != null) {
            mAcceptVideoHandler.onSuccess();
            mAcceptVideoHandler = null;
        }
    }

    private void onCallIncomingVideoAddRequestDenied() {
        for (CallListener listener : mListeners) {
            listener.onCallIncomingVideoAddRequestDenied(this);
        }
        if (mDenyVideoHandler != null) {
            mDenyVideoHandler.onSuccess();
            mDenyVideoHandler = null;
        }

    }

    private void onCallIncomingVideoAddRequestTimedout() {
        for (CallListener listener : mListeners) {
            listener.onCallIncomingVideoAddRequestTimedOut(this);
        }
    }

    private void onCallVideoDetailsAvailable(List<VideoDetails> videoDetailsList, VideoDetailsCompletionHandler completionHandler) {
        if (completionHandler != null) {
            completionHandler.onCompleted(videoDetailsList);
        }
    }

    private void onCallAcceptVideoFailed(CallError error, int protocolErrorCode, String protocolReason) {
        if (mAcceptVideoHandler != null) {
            mAcceptVideoHandler.onError(new CallException("Call accept video failed: " + error.toString(),
                    error, protocolErrorCode, protocolReason));
            mAcceptVideoHandler = null;
        }
    }

    private void onCallDenyVideoFailed(CallError error, int protocolErrorCode, String protocolReason) {
        if (mDenyVideoHandler != null) {
            mDenyVideoHandler.onError(new CallException("Call deny video failed: " + error.toString(),
                    error, protocolErrorCode, protocolReason));
            mDenyVideoHandler = null;
        }
    }

    private void onCallDenied() {
        for (CallListener listener : mListeners) {
            listener.onCallDenied(this);

        }
        if (mDenyHandler != null) {
            mDenyHandler.onSuccess();
            mDenyHandler = null;
        }
    }

    private void onCallDenialFailed(CallError error, int protocolErrorCode, String protocolReason) {
        if (mDenyHandler != null) {
            // Report the failure to the call denial operation.
            mDenyHandler.onError(new CallException("Call deny failed: " + error.toString(), error, protocolErrorCode, protocolReason));
            mDenyHandler = null;
        }
    }

    private void onCallIgnored() {
        for (CallListener listener : mListeners) {
            listener.onCallIgnored(this);
        }
    }

    private void onCallConferenceStatusChanged(boolean isConference) {
        // The field is cached before listeners run, so isConference still returns it once the
        // native call is gone.
        mIsConference = isConference;
        for (CallListener listener : mListeners) {
            listener.onCallConferenceStatusChanged(this, mIsConference);
        }
    }

    // Trigger transfer completion success handler when a transfer completes
    private void onCallTransferSuccessful() {
        if (mTransferHandler != null) {
            mTransferHandler.onSuccess();
            // Set this handler to null so that the next transfer operation of this call is allowed
            mTransferHandler = null;
        }
    }

    /**
     * Progress updates leave the handler in place. Several may arrive before success or failure
     * clears it.
     */
    private void onCallTransferProgressUpdate(final TransferProgressCode statusCode) {
        if (mTransferHandler != null) {
            mTransferHandler.onProgressUpdate(statusCode);
        }
    }

    // Trigger transfer completion error handler if unattended/attended transfer fails
    private void onCallTransferFailed (CallError error, int protocolErrorCode, String protocolReason) {
        if (mTransferHandler != null) {
            mTransferHandler.onError(new CallException("Transfer failed: " + error.toString(), error, protocolErrorCode, protocolReason));
            // Set this handler to null so that the next transfer operation of this call is allowed
            mTransferHandler = null;
        }
    }

    /**
     * The field is set before listeners run, so isServiceAvailable reports the new value even
     * after the native call is gone.
     */
    private void onCallServiceAvailable() {
        // Update the value
        mIsServiceAvailable = true;

        for (CallListener listener : mListeners) {
            listener.onCallServiceAvailable(this);
        }
    }

    private void onCallServiceUnavailable() {
        // Update the value
        mIsServiceAvailable = false;

        for (CallListener listener : mListeners) {
            listener.onCallServiceUnavailable(this);
        }
    }

    private void onCallAddCollaborationSuccessful(CallCompletionHandler completionHandler) {
        if (completionHandler != null) {
            completionHandler.onSuccess();
        }
    }

    // Trigger the error handler if add collaboration fails
    private void onCallAddCollaborationFailed(CallError error, int protocolErrorCode, String protocolReason, CallCompletionHandler completionHandler) {
        if (completionHandler != null) {
            completionHandler.onError(new CallException("Add collaboration failed: " + error.toString(), error, protocolErrorCode, protocolReason));
        }
    }

    private void onCallParticipantMatchedContactsChanged() {
        for (CallListener listener : mListeners) {
            listener.onCallParticipantMatchedContactsChanged(this);
        }
    }

    private void onCallDigitCollectionPlayDialTone() {
        for (CallListener listener : mListeners) {
            listener.onCallDigitCollectionPlayDialTone(this);
        }
    }

    private void onCallDigitCollectionCompleted() {
        for (CallListener listener : mListeners) {
            listener.onCallDigitCollectionCompleted(this);
        }
    }

    private void onCallPrecedenceLevelChanged(CallPrecedenceLevel callPrecedenceLevel) {
        mPrecedenceLevel = callPrecedenceLevel;
        for (CallListener listener : mListeners) {
            listener.onCallPrecedenceLevelChanged(this, callPrecedenceLevel);
        }
    }

    private void onCallPreempted(CallPreemptionReason preemptionReason, boolean clientDeterminedToSendPreemptionCompletion) {
        // Track whether the client still has to complete the preemption; until then the native
        // call is not deleted on dispose.
        mHasPendingCallPreemptionCompletion = clientDeterminedToSendPreemptionCompletion;
        mPreemptionReason = preemptionReason;
        for (CallListener listener : mListeners) {
            listener.onCallPreempted(this, preemptionReason, clientDeterminedToSendPreemptionCompletion);
        }
    }

    private void onCompleteCallPreemptionSuccess() {
        // This flag must be cleared before dispose runs, or dispose would skip nativeDelete again.
        mHasPendingCallPreemptionCompletion = false;

        // The native call can be deleted now.
        dispose();
    }

    private void onCallAllowedVideoDirectionChanged(AllowedVideoDirection newAllowedVideoDirection) {
        mAllowedVideoDirection = newAllowedVideoDirection;
        for (CallListener listener : mListeners) {
            listener.onCallAllowedVideoDirectionChanged(this, newAllowedVideoDirection);
        }
    }

    /**
     * Once any change has been reported, the map stored here replaces the cached one, so
     * getExtraProperties no longer fetches from native.
     */
    private void onCallExtraPropertiesChanged(HashMap<String, String> properties) {
        //Update When Call Extra Properties Changed
        writeLock.lock();
        try {
            mExtraProperties = Collections.unmodifiableMap(properties);
        } finally {
            writeLock.unlock();
        }

        //Notify the Listeners with update properties
        for (CallListener listener : mListeners) {
            listener.onCallExtraPropertiesChanged(this, mExtraProperties);
        }
    }

    private void onCallRecordingStateChanged(CallRecordingState recordingState) {
        // Only this callback sets mRecordingState. isRecordingActive and isRecordingPaused read
        // their own native flags instead.
        mRecordingState = recordingState;

        for (CallListener listener : mListeners) {
            listener.onCallRecordingStateChanged(this, mRecordingState);
        }
    }

    private void onCallVerificationStatusChanged(VerificationStatus verificationStatus) {
        for (CallListener listener : mListeners) {
            listener.onCallVerificationStatusChanged(this, verificationStatus);
        }
    }

    private native int nativeGetLineAppearanceId();

    private native HashMap<String, String> nativeGetExtraProperties();

    private native String nativeGetSubject();

    private native String nativeGetLineAppearanceOwnerAddress();

    private native String nativeGetLineAppearanceOwnerDisplayName();

    /**
     * Update the video channels
     *
     * @param newVideoChannels object received from native
     **/
    private void updateVideoChannels(VideoChannel[] newVideoChannels) {
        // The list is replaced rather than edited, so lists handed out earlier by getVideoChannels
        // keep the old channels. The new list is a fixed-size view over the array from native
        // code.
        mVideoChannels = Arrays.asList(newVideoChannels);
    }

    /**
     * A stored handler is the only record that an operation is outstanding, so a non-null field
     * means busy. The field is set just before the native request. The matching success or failure
     * callback clears it only after the handler has run. A request of the same kind made from
     * inside that handler is therefore still refused with CALL_STATE_MISMATCH.
     */
    private boolean isOperationInProgress(CallCompletionHandler completionHandler) {
        return completionHandler != null;
    }

    /**
     * Reports a Call error through the {@link CallCompletionHandler}.
     *
     * @param completionHandler Handler for call completion
     * @param error             Native error code for the failure
     */
    private void reportError(CallCompletionHandler completionHandler, CallError error) {
        // A null handler means the error is dropped. The stored handler of an outstanding request
        // is not touched, so that request still completes normally.
        if (completionHandler != null) {
            completionHandler.onError(new CallException(error));
        }
    }

    /**
     * Cache call details so that when disposed, we can still return these values.
     */
    private void getCallDetails() {
        // Each getter stores its native value into its field, and the returned values are
        // discarded. getState is included so that mState is current when the call is disposed.
        getRemoteAddress();
        isCallerIdentityPrivate();
        isRemote();
        isServiceAvailable();
        isMissed();
        isAnswered();
        isIgnored();
        isConference();
        isEmergencyCall();
        getCallId();
        getAbbreviatedDelayedRingCycles();
        getForwardingInformation();
        getRemoteDisplayName();
        getLineAppearanceOwnerAddress();
        getLineAppearanceOwnerDisplayName();
        getLineAppearanceId();
        getSubject();
        getState();
    }

    /**
     * 0 stands for unknown, which matches what getEstablishedTimeMillis documents.
     */
    private long getCallEstablishedTimeStamp() {
        long callEstablishedTimeStamp = 0;
        if (hasNativeCall()) {
            callEstablishedTimeStamp = nativeGetCallEstablishedTimeStamp();
        }
        return callEstablishedTimeStamp;
    }


    private native long nativeGetCallEstablishedTimeStamp();

    /**
     * Returns 0 when no native call exists; onCallHeld stores this value as the hold start.
     */
    private long getCallHeldTimeStamp() {
        long callHeldTimeStamp = 0;
        if (hasNativeCall()) {
            callHeldTimeStamp = nativeGetCallHeldTimeStamp();
        }
        return callHeldTimeStamp;
    }

    private native long nativeGetCallHeldTimeStamp();

    private native Capability nativeGetSendDTMFCapability();

    private native Capability nativeGetUpdateVideoModeCapability();

    private native Capability nativeGetMultipleVideoChannelsCapability();

    private native void nativeSetVideoMode(VideoMode videoMode) throws NullPointerException;

    private native void nativeSetVideoResolutionPreference(VideoResolutionPreferenceForMainVideoStreaming videoResolutionPreferenceForMainVideoStreaming);

    private native void nativeSetReceiveVideoResolutionPreferencesDeprecated(VideoResolutionPreference[] videoResolutionPreferences);

    private native void nativeSetReceiveVideoResolutionPreferences(VideoResolutionPreferenceForMultiVideoStreaming[] videoResolutionPreferences);

    private native Call.IncomingVideoStatus nativeIncomingVideoStatus();

    private native void nativeAcceptVideo(VideoMode videoMode) throws NullPointerException;

    private native void nativeDenyVideo();
}

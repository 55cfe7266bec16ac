/*
 * Contract for one call. Getters report its current state and properties. Actions either return at
 * once, like start, end, accept, ignore and sendDTMF, or report their result later through a
 * CallCompletionHandler or TransferCompletionHandler, while CallListener events report changes as
 * they happen. A typical request checks the matching get...Capability, issues the request, and
 * then handles the handler's result. Several requests come as overloads whose shorter form leaves
 * out a reason or the dialling-rules choice.
 */
package com.jaltatia.clientservices.call;

import com.jaltatia.clientservices.call.conference.Conference;
import com.jaltatia.clientservices.common.Capability;

import java.util.List;
import java.util.Map;

/**
 * A call of a user: an outgoing call made through {@link CallService#createCall(CallCreationInfo)}
 * or an incoming one offered to the {@link CallServiceListener}. Progress is reported to the
 * {@link CallListener}s; requests that complete later take a completion handler. Each
 * capability tells whether the matching request is allowed in the current call state.
 */
public interface Call
{
    /**
     * Whether the offer of an incoming call carries video.
     */
    enum IncomingVideoStatus
    {
        UNSUPPORTED,
        SUPPORTED
    }

    void addListener(CallListener listener);
    void removeListener(CallListener listener);
    /**
     * For an outgoing call from CallService.createCall, add listeners before calling this, so
     * onCallStarted and the events after it are not missed.
     */
    void start();
    void end();
    void accept();
    void ignore();
    CallState getState();
    String getRemoteAddress();
    String getRemoteNumber();
    String getRemoteDialedNumber();
    String getCallerInformation();
    Capability getDenialCapability();
    void deny(CallCompletionHandler handler);
    void deny(CallDenialReason denialReason, CallCompletionHandler handler);
    Capability getHoldCapability();
    void hold(CallCompletionHandler completionHandler);
    Capability getUnholdCapability();
    void unhold(CallCompletionHandler completionHandler);
    Capability getJoinCapability();
    void join(CallCompletionHandler completionHandler);
    Capability getTransferCapability();
    /**
     * Takes the other call because transfer(Call, handler) replaces that call.
     * getTransferCapability covers the forms that take an address string.
     */
    Capability getTransferToCapability(Call call);
    void transfer(String remoteAddress, TransferCompletionHandler handler);
    /**
     * applyDialingRules chooses whether dialling rules are applied to the address. The
     * two-argument form does not expose this choice.
     */
    void transfer(String remoteAddress, boolean applyDialingRules, TransferCompletionHandler handler);
    void transfer(Call callToReplace, TransferCompletionHandler handler);
    Capability getSendDTMFCapability();
    VideoMode getVideoMode();
    Capability getUpdateVideoModeCapability();
    void setVideoMode(VideoMode videoMode, CallCompletionHandler handler);
    /**
     * Deprecated in favour of the multi-stream method below. Because VideoResolutionPreference is
     * a subclass, its objects can be placed in a list for that method, although the list types
     * themselves differ.
     */
    @Deprecated
    void setReceiveVideoResolutionPreferences(List<VideoResolutionPreference> videoResolutionPreferences, CallCompletionHandler callCompletionHandler);
    void setReceiveVideoResolutionPreferencesForMultiVideoStreaming(List<VideoResolutionPreferenceForMultiVideoStreaming> videoResolutionPreferences, CallCompletionHandler callCompletionHandler);
    /**
     * One width and height cap for the main stream, with no channel id, unlike the per-channel
     * list above.
     */
    void setVideoResolutionPreferenceForMainVideoStreaming(VideoResolutionPreferenceForMainVideoStreaming videoResolutionPreferenceForMainVideoStreaming, CallCompletionHandler callCompletionHandler);
    IncomingVideoStatus getIncomingVideoStatus();
    void acceptVideo(VideoMode videoMode, CallCompletionHandler handler);
    void denyVideo(CallCompletionHandler handler);
    List<VideoChannel> getVideoChannels();
    boolean isVideoActive();
    /**
     * Asynchronous: the AudioDetails arrive in the handler, not as a return value.
     */
    void readAudioDetails(AudioDetailsCompletionHandler completionHandler);
    void readVideoDetails(VideoDetailsCompletionHandler completionHandler);
    Conference getConference();
    boolean isIncoming();
    boolean canAutoAnswer();
    boolean isAutoAnswerEnabled();
    boolean isServiceObserving();
    boolean isRonaOrRoofRedirection();
    boolean isIgnored();
    boolean isCallerIdentityPrivate();
    boolean isRemote();
    boolean isServiceAvailable();
    boolean isMissed();
    boolean isAnswered();
    Capability getMuteCapability();
    /**
     * Each call sets one direction: muteAudio(false, handler) unmutes, and getUnmuteCapability
     * tells whether that is allowed. isAudioMuted gives the current value.
     */
    void muteAudio(boolean mute, CallCompletionHandler completionHandler);
    boolean isAudioMuted();
    Capability getSilenceSpeakerCapability();
    Capability getUnsilenceSpeakerCapability();
    void silenceSpeaker(boolean silence, CallCompletionHandler completionHandler);
    boolean isSpeakerSilenced();
    Capability getUnmuteCapability();
    boolean isConference();
    boolean isEmergencyCall();
    int getCallId();
    CallType getCallType();
    boolean isPresentationOnlyMode();
    String getRemoteDisplayName();
    String getLineAppearanceOwnerAddress();
    String getLineAppearanceOwnerDisplayName();
    int getLineAppearanceId();
    Map<String, String> getExtraProperties();
    String getSubject();
    boolean isRecordingActive();
    boolean isRecordingPaused();
    AlertType getAlertType();
    CallPrecedenceLevel getPrecedenceLevel();
    CallPreemptionReason getPreemptionReason();
    AllowedVideoDirection getAllowedVideoDirection();
    int getAbbreviatedDelayedRingCycles();
    void setRemoteAddress(String remoteAddress);
    /**
     * Appends one AddressDigit to the remote address. For example, ONE, TWO and THREE in turn end
     * the address with 123.
     */
    void addRemoteAddressDigit(AddressDigit addrDigit);
    void setSubject(String subject);
    long getEstablishedTimeMillis();
    long getHeldTimeMillis();
    /**
     * Sends one digit per call and takes no handler. Check getSendDTMFCapability first.
     */
    void sendDTMF(DTMFType dtmfType);
    Capability getAddCollaborationCapability();
    void addCollaboration(CallCompletionHandler completionHandler);
    Capability getTransferToVoicemailCapability();
    void transferToVoicemail(String remoteAddress, TransferCompletionHandler handler);
    /**
     * Follows the same pattern as transfer: the three-argument form adds the applyDialingRules
     * choice, and getTransferToVoicemailCapability gates both forms.
     */
    void transferToVoicemail(String remoteAddress, boolean applyDialingRules, TransferCompletionHandler handler);
    SupervisorCallType getSupervisorCallType();
    String getVectorDirectoryNumberName();
    VerificationStatus getVerificationStatus();
    boolean isAutomaticCallDistributionCall();
    boolean isPickupCall();
    boolean isTeamButtonCall();
    CallForwardingInformation getForwardingInformation();
}

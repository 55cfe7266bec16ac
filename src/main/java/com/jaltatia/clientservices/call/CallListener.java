/*
 * Callback interface with one method per call event, all of which must be implemented. A listener
 * that cares about only a few events therefore leaves the rest empty. Every method receives the
 * Call, so one listener registered through Call.addListener can serve several calls at once.
 */
package com.jaltatia.clientservices.call;

import java.util.List;
import java.util.Map;

/**
 * Receives the progress and state changes of a {@link Call}. Callbacks run on the looper the
 * client was created with.
 */
public interface CallListener
{
    void onCallStarted(Call call);

    void onCallRemoteAlerting(Call call, boolean hasEarlyMedia);

    void onCallRedirected(Call call);

    void onCallQueued(Call call);

    void onCallEstablished(Call call);

    void onCallRemoteAddressChanged(Call call, String newAddress, String newDisplayName);

    void onCallHeld(Call call);

    void onCallUnheld(Call call);

    void onCallHeldRemotely(Call call);

    void onCallUnheldRemotely(Call call);

    void onCallLongHoldTimeExpired(Call call);

    void onCallJoined(Call call);

    /**
     * A normal end arrives here with a CallEndReason. A failure arrives instead at onCallFailed,
     * whose CallException carries the protocol error code and reason.
     */
    void onCallEnded(Call call, CallEndReason endReason);

    void onCallFailed(Call call, CallException exception);

    void onCallDenied(Call call);

    void onCallIgnored(Call call);

    void onCallAudioMuteStatusChanged(Call call, boolean muted);

    void onCallSpeakerSilenceStatusChanged(Call call, boolean silenced);

    void onCallVideoChannelsUpdated(Call call, List<VideoChannel> videoChannels);

    void onCallIncomingVideoAddRequestReceived(Call call);

    void onCallIncomingVideoAddRequestAccepted(Call call, VideoChannel videoChannel);

    void onCallIncomingVideoAddRequestDenied(Call call);

    void onCallIncomingVideoAddRequestTimedOut(Call call);

    void onCallConferenceStatusChanged(Call call, boolean isConference);

    /**
     * Only the call is passed, so a listener re-reads the get...Capability methods it needs.
     */
    void onCallCapabilitiesChanged(Call call);

    void onCallServiceAvailable(Call call);

    void onCallServiceUnavailable(Call call);

    void onCallParticipantMatchedContactsChanged(Call call);

    void onCallDigitCollectionPlayDialTone(Call call);

    void onCallDigitCollectionCompleted(Call call);

    void onCallPrecedenceLevelChanged(Call call, CallPrecedenceLevel precedenceLevel);

    /**
     * The last flag tells whether the client itself must complete the preemption.
     */
    void onCallPreempted(Call call, CallPreemptionReason preemptionReason, boolean isPreemptionCompletionRequiredByClient);

    void onCallAllowedVideoDirectionChanged(Call call, AllowedVideoDirection allowedVideoDirection);

    void onCallExtraPropertiesChanged(Call call, Map<String, String> extraProperties);

    void onCallRecordingStateChanged(Call call, CallRecordingState recordingState);

    void onCallVerificationStatusChanged(Call call, VerificationStatus verificationStatus);

    /**
     * The far end asks to change the video mode of this call.
     */
    void onCallRemoteControlVideoModeRequested(Call call, VideoMode videoMode);
}

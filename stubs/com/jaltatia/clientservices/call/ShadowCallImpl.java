package com.jaltatia.clientservices.call;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ShadowClient;
import com.jaltatia.clientservices.common.Capability;
import com.jaltatia.clientservices.common.CapabilityDenialReason;
import com.jaltatia.clientservices.provider.http.HTTPUserConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the native core's side of CallImpl: the core's call, with the remote side played
 * at once. A started call goes through started, remote alerting and established (the far end
 * answers); an empty remote address fails it with INVALID_PARAMETER. Hold, unhold, mute, silence,
 * video mode and resolution preferences are answered through CallImpl's own callbacks when the
 * call state allows them, and fail with CALL_STATE_MISMATCH otherwise. An established or held call
 * joins another such call of its service (that call ends, merged into this one, which becomes a
 * conference); a blind transfer to an address, a transfer to voicemail (played as the blind one)
 * or an attended one to another such call of the service reports its progress, then success, and
 * the call (and the call it replaced) ends; an empty address fails with INVALID_PARAMETER, a call
 * in another state with CALL_STATE_MISMATCH. An established call adds collaboration once (another
 * add, or one in another state, fails with CALL_STATE_MISMATCH). {@link #hangUp} plays the far end hanging up
 * (CALL_DISCONNECTED); {@link #requestVideo} the far end asking to add video, which acceptVideo
 * negotiates and denyVideo refuses (with no request pending both fail with CALL_STATE_MISMATCH). Audio and
 * video details are computed from the call's own state: the talk time (established time less
 * hold time, 20 ms G.711 packets), the DTMF digits sent and the negotiated video. All callbacks go
 * through the client's queue (ShadowClient), so they run on the client's looper.
 */
@Implements(className = "com.jaltatia.clientservices.call.CallImpl")
public class ShadowCallImpl
{
    /** Audio is G.711 mu-law: 160 payload bytes and a 12 byte RTP header every 20 ms. */
    private static final int PACKET_MILLIS = 20;
    private static final int AUDIO_PACKET_BYTES = 172;
    /** A DTMF digit is sent as RFC 4733 events: 5 packets of 16 bytes. */
    private static final int DTMF_PACKETS = 5;
    private static final int DTMF_PACKET_BYTES = 16;
    private static final int VIDEO_FPS = 30;
    private static final int VIDEO_BIT_RATE = 512000;
    private static final int VIDEO_CHANNEL_ID = 1;

    /** States in which media (mute, silence) can be changed. */
    private static final EnumSet<CallState> LIVE = EnumSet.of(CallState.IDLE, CallState.INITIATING,
            CallState.REMOTE_ALERTING, CallState.ESTABLISHED, CallState.HELD);
    /** States in which the video mode can be requested. */
    private static final EnumSet<CallState> VIDEO_MODE_STATES = EnumSet.of(CallState.IDLE, CallState.INITIATING,
            CallState.REMOTE_ALERTING, CallState.ESTABLISHED);
    /** States in which a call can be joined or transferred. */
    private static final EnumSet<CallState> CONNECTED = EnumSet.of(CallState.ESTABLISHED, CallState.HELD);

    private static int sNextCallId = 0;

    @RealObject
    private CallImpl mCall;

    // Requests come on the caller's thread, callbacks run on the client's looper: the state both
    // see is volatile.

    private ShadowCallService mService;
    private Client mClient;
    private int mCallId;
    private CallCreationInfo mInfo;
    private boolean mIncoming;
    private CallType mCallType = CallType.SIP;
    private volatile CallState mState = CallState.IDLE;
    private String mRemoteAddress;
    private String mRemoteNumber;
    private String mRemoteName;
    /** Host of the gateway an outgoing call is made through: the far end of its media. */
    private String mGatewayHost;
    private volatile long mEstablishedAt;
    private volatile long mHeldAt;
    private volatile long mHeldTotal;
    private volatile boolean mMuted;
    private volatile boolean mSilenced;
    private final List<DTMFType> mDigits = new ArrayList<>();
    private volatile VideoMode mVideoMode = VideoMode.NONE;
    private volatile VideoChannel mVideoChannel;
    /** The far end has asked to add video and is waiting for the answer. */
    private volatile boolean mVideoAddRequested;
    private VideoResolutionPreferenceForMainVideoStreaming mMainVideoPreference;
    /** Another call has been joined into this one. */
    private volatile boolean mConference;
    private volatile boolean mCollaborationAdded;

    /** Set up by the call service for createCall (outgoing) or for a call received (incoming). */
    void init(ShadowCallService service, CallCreationInfo info)
    {
        mService = service;
        mClient = service.getClient();
        mCallId = ++sNextCallId;
        mInfo = info;
        if (info != null) {
            mRemoteNumber = info.getNumber();
            String url = info.getURL() == null ? "" : info.getURL().toLowerCase();
            mCallType = url.startsWith("http") || url.startsWith("ws") ? CallType.HTTP : CallType.SIP;
            mGatewayHost = android.net.Uri.parse(url).getHost();
        }
    }

    /** The far end calls in: the call is alerting here. */
    void initIncoming(ShadowCallService service, String remoteAddress, String remoteName)
    {
        init(service, null);
        mIncoming = true;
        mRemoteAddress = remoteAddress;
        mRemoteNumber = remoteAddress;
        mRemoteName = remoteName;
        mState = CallState.ALERTING;
    }

    /** @return what the call was created with (URL, user, context, number), null for an incoming call */
    public CallCreationInfo getCreationInfo()
    {
        return mInfo;
    }

    /** @return the DTMF digits the far end has received */
    public List<DTMFType> getDigitsReceived()
    {
        return mDigits;
    }

    private void post(Runnable callback)
    {
        ShadowClient.post(mClient, callback);
    }

    private void callback(String name, Object... args)
    {
        ShadowClient.invoke(mCall, name, args);
    }

    private static Capability allowedIf(boolean allowed)
    {
        return allowed ? new Capability() : new Capability(CapabilityDenialReason.INVALID_STATE);
    }

    private static long now()
    {
        return System.currentTimeMillis();
    }

    // ---- start, answer, end ----

    @Implementation
    protected void nativeStart()
    {
        if (mIncoming || mState != CallState.IDLE) {
            post(() -> callback("onCallFailed", CallError.CALL_STATE_MISMATCH, 0, ""));
            return;
        }
        mState = CallState.INITIATING;
        post(() -> callback("onCallStarted"));
        if (mRemoteAddress == null || mRemoteAddress.isEmpty()) {
            post(() -> {
                mState = CallState.FAILED;
                callback("onCallFailed", CallError.INVALID_PARAMETER, 0, "");
                mService.removed(mCall);
            });
            return;
        }
        post(() -> {
            if (mState == CallState.INITIATING) {
                mState = CallState.REMOTE_ALERTING;
                callback("onCallRemoteAlerting", false);
            }
        });
        post(() -> {
            if (mState == CallState.REMOTE_ALERTING) {
                establish();
            }
        });
    }

    private void establish()
    {
        mState = CallState.ESTABLISHED;
        mEstablishedAt = now();
        callback("onCallEstablished");
        if (mVideoMode != VideoMode.NONE) {
            updateVideoChannels();
        }
    }

    @Implementation
    protected void nativeAccept()
    {
        if (mIncoming && mState == CallState.ALERTING) {
            post(() -> {
                if (mState == CallState.ALERTING) {
                    establish();
                }
            });
        } else {
            post(() -> callback("onCallFailed", CallError.CALL_STATE_MISMATCH, 0, ""));
        }
    }

    @Implementation
    protected void nativeIgnore()
    {
        if (mIncoming && mState == CallState.ALERTING) {
            mState = CallState.IGNORED;
            post(() -> callback("onCallIgnored"));
        }
    }

    @Implementation
    protected Capability nativeGetDenialCapability()
    {
        return allowedIf(mIncoming && mState == CallState.ALERTING);
    }

    @Implementation
    protected void nativeDeny()
    {
        if (mIncoming && (mState == CallState.ALERTING || mState == CallState.IGNORED)) {
            mState = CallState.ENDING;
            post(() -> {
                mState = CallState.ENDED;
                callback("onCallDenied");
                callback("onCallEnded", CallEndReason.CALL_ENDED_LOCALLY);
                mService.removed(mCall);
            });
        } else {
            post(() -> callback("onCallDenialFailed", CallError.CALL_STATE_MISMATCH, 0, ""));
        }
    }

    @Implementation
    protected void nativeDenyWithReason(int reason)
    {
        nativeDeny();
    }

    @Implementation
    protected void nativeEnd()
    {
        endLocally();
    }

    /** Ends the call from this side. */
    void endLocally()
    {
        end(CallEndReason.CALL_ENDED_LOCALLY);
    }

    /**
     * The far end hangs up the call: it ends as disconnected.
     */
    public static void hangUp(Call call)
    {
        ShadowCallImpl shadow = Shadow.extract(call);
        shadow.end(CallEndReason.CALL_DISCONNECTED);
    }

    private void end(CallEndReason reason)
    {
        if (mState == CallState.ENDING || mState == CallState.ENDED || mState == CallState.FAILED) {
            return;
        }
        if (mState == CallState.HELD) {
            mHeldTotal += now() - mHeldAt;
        }
        mState = CallState.ENDING;
        post(() -> {
            mState = CallState.ENDED;
            callback("onCallEnded", reason);
            mService.removed(mCall);
        });
    }

    @Implementation
    protected void nativeDelete()
    {
        ShadowClient.attach(mCall, 0L);
    }

    // ---- hold ----

    @Implementation
    protected Capability nativeGetHoldCapability()
    {
        return allowedIf(mState == CallState.ESTABLISHED);
    }

    @Implementation
    protected Capability nativeGetUnholdCapability()
    {
        return allowedIf(mState == CallState.HELD);
    }

    @Implementation
    protected void nativeHold()
    {
        post(() -> {
            if (mState == CallState.ESTABLISHED) {
                mState = CallState.HELD;
                mHeldAt = now();
                callback("onCallHeld");
            } else {
                callback("onCallHoldFailed", CallError.CALL_STATE_MISMATCH, 0, "");
            }
        });
    }

    @Implementation
    protected void nativeUnhold()
    {
        post(() -> {
            if (mState == CallState.HELD) {
                mState = CallState.ESTABLISHED;
                mHeldTotal += now() - mHeldAt;
                callback("onCallUnheld");
            } else {
                callback("onCallUnholdFailed", CallError.CALL_STATE_MISMATCH, 0, "");
            }
        });
    }

    @Implementation
    protected long nativeGetCallHeldTimeStamp()
    {
        return mHeldAt;
    }

    @Implementation
    protected long nativeGetCallEstablishedTimeStamp()
    {
        return mEstablishedAt;
    }

    // ---- join, transfers ----

    /** @return another established or held call of the service, when this call is one too, or null */
    private ShadowCallImpl joinPartner()
    {
        for (CallImpl call : mService.getCalls()) {
            ShadowCallImpl partner = connectedPartner(call);
            if (partner != null) {
                return partner;
            }
        }
        return null;
    }

    /** @return the call's core when it is another established or held call of the service and this call is one too */
    private ShadowCallImpl connectedPartner(Call call)
    {
        if (!CONNECTED.contains(mState) || call == mCall || !mService.getCalls().contains(call)) {
            return null;
        }
        ShadowCallImpl partner = Shadow.extract(call);
        return CONNECTED.contains(partner.mState) ? partner : null;
    }

    @Implementation
    protected Capability nativeGetJoinCapability()
    {
        return allowedIf(joinPartner() != null);
    }

    @Implementation
    protected void nativeJoin()
    {
        post(() -> {
            ShadowCallImpl partner = joinPartner();
            if (partner == null) {
                callback("onCallJoinFailed", CallError.CALL_STATE_MISMATCH, 0, "");
                return;
            }
            // The partner's far end is merged into this call, which goes on with both.
            partner.endLocally();
            if (mState == CallState.HELD) {
                mHeldTotal += now() - mHeldAt;
            }
            mState = CallState.ESTABLISHED;
            if (!mConference) {
                mConference = true;
                callback("onCallConferenceStatusChanged", true);
            }
            callback("onCallJoined");
        });
    }

    @Implementation
    protected boolean nativeIsConference()
    {
        return mConference;
    }

    @Implementation
    protected Capability nativeGetTransferCapability()
    {
        return allowedIf(CONNECTED.contains(mState));
    }

    @Implementation
    protected Capability nativeGetTransferToCapability(CallImpl call)
    {
        return allowedIf(connectedPartner(call) != null);
    }

    @Implementation
    protected void nativeUnattendedTransfer(String remoteAddress, boolean applyDialingRules)
    {
        post(() -> {
            if (!CONNECTED.contains(mState)) {
                callback("onCallTransferFailed", CallError.CALL_STATE_MISMATCH, 0, "");
            } else if (remoteAddress == null || remoteAddress.isEmpty()) {
                callback("onCallTransferFailed", CallError.INVALID_PARAMETER, 0, "");
            } else {
                // The far end calls the new address, which rings and answers.
                transferred(null, TransferProgressCode.TRYING, TransferProgressCode.RINGING, TransferProgressCode.ACCEPTED);
            }
        });
    }

    @Implementation
    protected void nativeAttendedTransfer(Call call)
    {
        post(() -> {
            ShadowCallImpl target = connectedPartner(call);
            if (target == null) {
                callback("onCallTransferFailed", CallError.CALL_STATE_MISMATCH, 0, "");
            } else {
                // The far end is put through to the other call's far end, which has already answered.
                transferred(target, TransferProgressCode.TRYING, TransferProgressCode.ACCEPTED);
            }
        });
    }

    /** The transfer goes through: its progress, its success, then this call and the call it replaced end. */
    private void transferred(ShadowCallImpl replaced, TransferProgressCode... progress)
    {
        for (TransferProgressCode code : progress) {
            callback("onCallTransferProgressUpdate", code);
        }
        callback("onCallTransferSuccessful");
        endLocally();
        if (replaced != null) {
            replaced.endLocally();
        }
    }

    /** The voicemail address is called as a blind transfer's is. */
    @Implementation
    protected Capability nativeGetTransferToVoicemailCapability()
    {
        return nativeGetTransferCapability();
    }

    @Implementation
    protected void nativeTransferToVoicemail(String remoteAddress, boolean applyDialingRules)
    {
        nativeUnattendedTransfer(remoteAddress, applyDialingRules);
    }

    // ---- collaboration ----

    @Implementation
    protected Capability nativeGetAddCollaborationCapability()
    {
        return allowedIf(mState == CallState.ESTABLISHED && !mCollaborationAdded);
    }

    @Implementation
    protected void nativeAddCollaboration(CallCompletionHandler completionHandler)
    {
        post(() -> {
            if (mState == CallState.ESTABLISHED && !mCollaborationAdded) {
                mCollaborationAdded = true;
                callback("onCallAddCollaborationSuccessful", completionHandler);
            } else {
                callback("onCallAddCollaborationFailed", CallError.CALL_STATE_MISMATCH, 0, "", completionHandler);
            }
        });
    }

    // ---- mute, silence, DTMF ----

    @Implementation
    public Capability getMuteCapability()
    {
        return allowedIf(LIVE.contains(mState) && !mMuted);
    }

    @Implementation
    public Capability getUnmuteCapability()
    {
        return allowedIf(LIVE.contains(mState) && mMuted);
    }

    @Implementation
    protected void nativeMuteAudio(boolean mute)
    {
        post(() -> {
            if (LIVE.contains(mState)) {
                mMuted = mute;
                callback("onCallAudioMuteStatusChanged", mute);
            } else {
                callback("onCallAudioMuteFailed", mute, CallError.CALL_STATE_MISMATCH);
            }
        });
    }

    @Implementation
    protected boolean nativeIsAudioMuted()
    {
        return mMuted;
    }

    @Implementation
    public Capability getSilenceSpeakerCapability()
    {
        return allowedIf(LIVE.contains(mState) && !mSilenced);
    }

    @Implementation
    public Capability getUnsilenceSpeakerCapability()
    {
        return allowedIf(LIVE.contains(mState) && mSilenced);
    }

    @Implementation
    protected void nativeSilenceSpeaker(boolean silence)
    {
        post(() -> {
            if (LIVE.contains(mState)) {
                mSilenced = silence;
                callback("onCallSpeakerSilenceStatusChanged", silence);
            } else {
                callback("onCallSpeakerSilenceFailed", silence, CallError.CALL_STATE_MISMATCH);
            }
        });
    }

    @Implementation
    protected boolean nativeIsSpeakerSilenced()
    {
        return mSilenced;
    }

    @Implementation
    protected Capability nativeGetSendDTMFCapability()
    {
        return allowedIf(mState == CallState.ESTABLISHED);
    }

    @Implementation
    protected void nativeSendDigit(int digit)
    {
        // The core drops digits while no media flows.
        if (mState == CallState.ESTABLISHED) {
            mDigits.add(DTMFType.values()[digit]);
        }
    }

    // ---- video ----

    @Implementation
    protected Capability nativeGetUpdateVideoModeCapability()
    {
        return allowedIf(VIDEO_MODE_STATES.contains(mState));
    }

    @Implementation
    protected void nativeSetVideoMode(VideoMode videoMode)
    {
        if (videoMode == null) {
            throw new NullPointerException("videoMode");
        }
        post(() -> {
            if (VIDEO_MODE_STATES.contains(mState)) {
                mVideoMode = videoMode;
                if (mState == CallState.ESTABLISHED) {
                    updateVideoChannels();
                }
                callback("onCallVideoModeSet", videoMode);
            } else {
                callback("onCallSetVideoModeFailed", CallError.CALL_STATE_MISMATCH, 0, "");
            }
        });
    }

    @Implementation
    public VideoMode getVideoMode()
    {
        return mVideoMode;
    }

    @Implementation
    public boolean isVideoActive()
    {
        return mState == CallState.ESTABLISHED && direction(mVideoMode) != MediaDirection.INACTIVE
                && direction(mVideoMode) != MediaDirection.UNDEFINED;
    }

    private static MediaDirection direction(VideoMode videoMode)
    {
        switch (videoMode) {
            case SEND_RECEIVE:
                return MediaDirection.SEND_RECEIVE;
            case SEND_ONLY:
                return MediaDirection.SEND_ONLY;
            case RECEIVE_ONLY:
                return MediaDirection.RECEIVE_ONLY;
            case INACTIVE:
                return MediaDirection.INACTIVE;
            default:
                return MediaDirection.UNDEFINED;
        }
    }

    /** Negotiates the video channel for the current mode and reports the channels. */
    private void updateVideoChannels()
    {
        VideoChannel[] channels;
        MediaDirection direction = direction(mVideoMode);
        if (direction == MediaDirection.UNDEFINED) {
            mVideoChannel = null;
            channels = new VideoChannel[0];
        } else {
            if (mVideoChannel == null) {
                mVideoChannel = new VideoChannel(VIDEO_CHANNEL_ID);
            }
            mVideoChannel.setRequestedDirection(direction);
            ReflectionHelpers.setField(mVideoChannel, "mNegotiatedVideoDirection", direction);
            ReflectionHelpers.setField(mVideoChannel, "mIsEnabled", true);
            channels = new VideoChannel[] {mVideoChannel};
        }
        ShadowClient.invoke(mCall, "onCallVideoChannelsUpdated", new Object[] {channels});
    }

    /**
     * The far end asks to add video to the established call: the request waits for acceptVideo or
     * denyVideo.
     */
    public static void requestVideo(Call call)
    {
        ShadowCallImpl shadow = Shadow.extract(call);
        if (shadow.mState == CallState.ESTABLISHED) {
            shadow.mVideoAddRequested = true;
            shadow.post(() -> shadow.callback("onCallIncomingVideoAddRequestReceived"));
        }
    }

    @Implementation
    protected Call.IncomingVideoStatus nativeIncomingVideoStatus()
    {
        return mVideoAddRequested ? Call.IncomingVideoStatus.SUPPORTED : Call.IncomingVideoStatus.UNSUPPORTED;
    }

    @Implementation
    protected void nativeAcceptVideo(VideoMode videoMode)
    {
        post(() -> {
            if (mVideoAddRequested && mState == CallState.ESTABLISHED) {
                mVideoAddRequested = false;
                mVideoMode = videoMode;
                updateVideoChannels();
                callback("onCallIncomingVideoAddRequestAccepted", mVideoChannel);
            } else {
                callback("onCallAcceptVideoFailed", CallError.CALL_STATE_MISMATCH, 0, "");
            }
        });
    }

    @Implementation
    protected void nativeDenyVideo()
    {
        post(() -> {
            if (mVideoAddRequested) {
                mVideoAddRequested = false;
                callback("onCallIncomingVideoAddRequestDenied");
            } else {
                callback("onCallDenyVideoFailed", CallError.CALL_STATE_MISMATCH, 0, "");
            }
        });
    }

    @Implementation
    protected void nativeSetVideoResolutionPreference(VideoResolutionPreferenceForMainVideoStreaming preference)
    {
        mMainVideoPreference = preference;
        post(() -> callback("onCallVideoResolutionPreferenceSet", preference));
    }

    @Implementation
    protected void nativeSetReceiveVideoResolutionPreferences(VideoResolutionPreferenceForMultiVideoStreaming[] preferences)
    {
        post(() -> callback("onCallReceiveVideoResolutionPreferencesSet", Arrays.asList(preferences)));
    }

    @Implementation
    protected void nativeSetReceiveVideoResolutionPreferencesDeprecated(VideoResolutionPreference[] preferences)
    {
        List<VideoResolutionPreferenceForMultiVideoStreaming> converted = new ArrayList<>();
        for (VideoResolutionPreference preference : preferences) {
            converted.add(new VideoResolutionPreferenceForMultiVideoStreaming(preference.getChannelId(),
                    preference.getMaxWidth(), preference.getMaxHeight()));
        }
        post(() -> callback("onCallReceiveVideoResolutionPreferencesSet", converted));
    }

    // ---- details ----

    /** @return milliseconds of media so far: established time less hold time */
    private long talkMillis()
    {
        if (mEstablishedAt == 0) {
            return 0;
        }
        long held = mHeldTotal + (mState == CallState.HELD ? now() - mHeldAt : 0);
        return Math.max(0, now() - mEstablishedAt - held);
    }

    private MediaEncryptionType encryption()
    {
        HTTPUserConfiguration http = mService.getUser().getConfiguration().getHTTPUserConfiguration();
        List<MediaEncryptionType> types = http == null ? null : http.getMediaEncryptionTypeList();
        return types == null || types.isEmpty() ? MediaEncryptionType.UNENCRYPTED : types.get(0);
    }

    private boolean tunneled()
    {
        HTTPUserConfiguration http = mService.getUser().getConfiguration().getHTTPUserConfiguration();
        return http != null && http.isMediaTunnelingEnabled();
    }

    @Implementation
    public void readAudioDetails(AudioDetailsCompletionHandler completionHandler)
    {
        final AudioDetails details = new AudioDetails();
        long voicePackets = talkMillis() / PACKET_MILLIS;
        details.mCodec = "PCMU";
        details.mLocalIPAddress = InetAddress.getLoopbackAddress().getHostAddress();
        details.mRemoteIPAddress = mGatewayHost;
        details.mPayloadType = 0;
        details.mEncryption = encryption();
        details.mMediaTunneled = tunneled();
        details.mPacketsTransmitted = voicePackets + (long) mDigits.size() * DTMF_PACKETS;
        details.mBytesTransmitted = voicePackets * AUDIO_PACKET_BYTES + (long) mDigits.size() * DTMF_PACKETS * DTMF_PACKET_BYTES;
        details.mPacketsReceived = voicePackets;
        details.mBytesReceived = voicePackets * AUDIO_PACKET_BYTES;
        post(() -> callback("onCallAudioDetailsAvailable", details, completionHandler));
    }

    @Implementation
    public void readVideoDetails(VideoDetailsCompletionHandler completionHandler)
    {
        final List<VideoDetails> list = new ArrayList<>();
        if (mVideoChannel != null) {
            list.add(nativeGetVideoDetails(mVideoChannel));
        }
        post(() -> callback("onCallVideoDetailsAvailable", list, completionHandler));
    }

    @Implementation
    protected VideoDetails nativeGetVideoDetails(VideoChannel videoChannel)
    {
        VideoDetails details = new VideoDetails();
        details.mChannelId = videoChannel.getChannelId();
        details.mCodec = "H264";
        details.mPayloadType = 96;
        details.mEncryption = encryption();
        details.mMediaTunneled = tunneled();
        MediaDirection direction = videoChannel.getNegotiatedDirection();
        boolean sending = direction == MediaDirection.SEND_RECEIVE || direction == MediaDirection.SEND_ONLY;
        boolean receiving = direction == MediaDirection.SEND_RECEIVE || direction == MediaDirection.RECEIVE_ONLY;
        fill(details.mTransmitStatistics, sending, 640, 360);
        int width = mMainVideoPreference != null ? mMainVideoPreference.getMaxWidth() : 640;
        int height = mMainVideoPreference != null ? mMainVideoPreference.getMaxHeight() : 360;
        fill(details.mReceiveStatistics, receiving, width, height);
        return details;
    }

    private void fill(VideoStatistics statistics, boolean flowing, int width, int height)
    {
        if (!flowing) {
            return;
        }
        long talk = talkMillis();
        statistics.mResolutionWidth = width;
        statistics.mResolutionHeight = height;
        statistics.mTargetFrameRate = VIDEO_FPS;
        statistics.mTargetBitRate = VIDEO_BIT_RATE;
        if (talk > 0) {
            statistics.mActualFrameRate = VIDEO_FPS;
            statistics.mActualBitRate = VIDEO_BIT_RATE;
        }
        statistics.mPacketCount = talk * VIDEO_FPS / 1000;
        statistics.mByteCount = talk * VIDEO_BIT_RATE / 8 / 1000;
        // A key frame every two seconds, the first at once.
        statistics.mKeyFrameCount = talk > 0 ? 1 + talk / 2000 : 0;
    }

    // ---- what the call is ----

    @Implementation
    protected CallState nativeGetState()
    {
        return mState;
    }

    @Implementation
    protected int nativeGetCallId()
    {
        return mCallId;
    }

    @Implementation
    protected CallType nativeGetCallType()
    {
        return mCallType;
    }

    @Implementation
    protected void nativeSetRemoteAddress(String remoteAddress)
    {
        mRemoteAddress = remoteAddress;
    }

    @Implementation
    protected String nativeGetRemoteAddress()
    {
        return mRemoteAddress;
    }

    @Implementation
    protected String nativeGetRemoteName()
    {
        return mRemoteName;
    }

    @Implementation
    protected String nativeGetRemoteNumber()
    {
        return mRemoteNumber;
    }

    @Implementation
    public String getRemoteDialedNumber()
    {
        return mIncoming ? null : mRemoteNumber;
    }

    @Implementation
    protected boolean nativeIsAnswered()
    {
        return mEstablishedAt != 0;
    }

    @Implementation
    protected boolean nativeIsServiceAvailable()
    {
        return mState != CallState.ENDED && mState != CallState.FAILED;
    }

    @Implementation
    protected HashMap<String, String> nativeGetExtraProperties()
    {
        return new HashMap<>();
    }
}

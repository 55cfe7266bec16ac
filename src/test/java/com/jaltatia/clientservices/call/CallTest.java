/*
 * Runs clients, users and calls end to end on Robolectric's main looper, checking the order of
 * every listener callback and completion handler result. Listeners are dynamic proxies and
 * handlers are small anonymous classes, and all of them write to the one mEvents list, so each
 * test compares a single ordered list of strings. startUser and dial do the shared setup: they
 * create and register a user, place a call and run queued work until it settles. Tests clear
 * mEvents after setup when only later events matter.
 */
package com.jaltatia.clientservices.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ClientConfiguration;
import com.jaltatia.clientservices.client.ClientListener;
import com.jaltatia.clientservices.client.CreateUserCompletionHandler;
import com.jaltatia.clientservices.client.UserCreatedException;
import com.jaltatia.clientservices.user.RegistrationListener;
import com.jaltatia.clientservices.user.User;
import com.jaltatia.clientservices.user.UserConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * C1: a client, a user and a call followed through its listener; C2: the in-call requests and
 * their handlers. The core is its stand-in (stubs/), playing the far end.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /** Every listener callback, as "method" or "method:last argument" for enums and exceptions. */
    final List<String> mEvents = new ArrayList<>();
    /**
     * Built fresh before each test by createClient, with a recording ClientListener.
     */
    Client mClient;

    /**
     * Equality and hash codes go by identity, so the SDK can keep a proxy in a collection and
     * remove it again. Any other method is recorded and returns null. The last argument is
     * recorded only when it is an enum, after a CallException is swapped for its error. For
     * example, onCallEnded with CALL_ENDED_LOCALLY is recorded as onCallEnded:CALL_ENDED_LOCALLY,
     * while a callback without an enum argument is recorded by its name alone.
     */
    @SuppressWarnings("unchecked")
    <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName();
                default:
                    Object last = args == null ? null : args[args.length - 1];
                    if (last instanceof CallException) {
                        last = ((CallException) last).getError();
                    }
                    mEvents.add(last instanceof Enum ? method.getName() + ":" + last : method.getName());
                    return null;
            }
        });
    }

    /**
     * Records name:ok on success, or the name with the CallException's error on failure, so
     * refused and accepted requests line up with the listener events.
     */
    CallCompletionHandler handler(final String name) {
        return new CallCompletionHandler() {
            @Override
            public void onSuccess() {
                mEvents.add(name + ":ok");
            }

            @Override
            public void onError(CallException exception) {
                mEvents.add(name + ":" + exception.getError());
            }
        };
    }

    /**
     * Also records each transfer progress code. Every failure is expected to be a CallException,
     * since it is cast to read its error.
     */
    TransferCompletionHandler transferHandler(final String name) {
        return new TransferCompletionHandler() {
            @Override
            public void onSuccess() {
                mEvents.add(name + ":ok");
            }

            @Override
            public void onProgressUpdate(TransferProgressCode progressCode) {
                mEvents.add(name + ":" + progressCode);
            }

            @Override
            public void onError(Exception exception) {
                mEvents.add(name + ":" + ((CallException) exception).getError());
            }
        };
    }

    /**
     * Runs every task queued on the main looper now, without moving the clock forward; the idleFor
     * calls in the tests advance time as well.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void createClient() {
        mClient = new Client(new ClientConfiguration(), RuntimeEnvironment.getApplication(), recorder(ClientListener.class),
                Looper.getMainLooper());
    }

    /**
     * With gatewayEnabled false, the user has no provider to register with. The created user
     * arrives through the completion handler, so the first idle must run before created[0] is
     * read. The registration listener is added before start so that the in-progress and result
     * callbacks are recorded.
     */
    User startUser(boolean gatewayEnabled) {
        UserConfiguration configuration = new UserConfiguration();
        configuration.getHTTPUserConfiguration().setEnabled(gatewayEnabled);
        final User[] created = new User[1];
        mClient.createUser(configuration, new CreateUserCompletionHandler() {
            @Override
            public void onSuccess(User user) {
                created[0] = user;
            }

            @Override
            public void onError(UserCreatedException exception) {
                mEvents.add("createUser failed: " + exception.getFailureReason());
            }
        });
        idle();
        created[0].addRegistrationListener(recorder(RegistrationListener.class));
        created[0].start();
        idle();
        return created[0];
    }

    /**
     * The listener is added before start so that onCallStarted is recorded, and the idle lets the
     * call reach ESTABLISHED before dial returns it.
     */
    Call dial(User user, String address) {
        Call call = user.getCallService().createCall(new CallCreationInfo("https://gateway.test/calls", "agent", "service", address));
        call.setRemoteAddress(address);
        call.addListener(recorder(CallListener.class));
        call.start();
        idle();
        return call;
    }

    @Test
    public void callIsStartedAnsweredAndEndedThroughItsListener() {
        User user = startUser(true);
        assertTrue(user.getCallService().getVoIPCallingCapability().isAllowed());

        Call call = dial(user, "5551234");
        assertEquals(CallState.ESTABLISHED, call.getState());
        assertEquals(CallType.HTTP, call.getCallType());
        assertTrue(call.getEstablishedTimeMillis() > 0);
        call.end();
        idle();
        // Shutting the client down unregisters the started user before onClientShutdown is
        // reported.
        mClient.shutdown(true);
        idle();

        assertEquals(Arrays.asList("onClientUserCreated", "onUserRegistrationInProgress", "onUserRegistrationSuccessful",
                "onCallStarted", "onCallRemoteAlerting", "onCallEstablished", "onCallEnded:CALL_ENDED_LOCALLY",
                "onUserUnregistrationComplete", "onClientShutdown"), mEvents);
        // The ended call keeps what it cached from the core.
        assertEquals(CallState.ENDED, call.getState());
        assertEquals("5551234", call.getRemoteAddress());
        assertTrue(call.isAnswered());
    }

    @Test
    public void incomingCallsAreAcceptedIgnoredOrDenied() {
        User user = startUser(true);
        CallService callService = user.getCallService();
        callService.addListener(recorder(CallServiceListener.class));
        Call[] calls = new Call[3];
        for (int i = 0; i < calls.length; i++) {
            // receiveCall has the far end offer a call. The arrival events are dropped by the
            // clear below, so only the handling of the calls is compared.
            calls[i] = ShadowCallService.receiveCall(callService, "sip:caller" + i + "@test", "Caller " + i);
            calls[i].addListener(recorder(CallListener.class));
        }
        idle();
        mEvents.clear();

        assertTrue(calls[0].isIncoming());
        calls[0].accept();
        idle();
        // Ignoring leaves the call in the IGNORED state rather than ending it, so it produces no
        // onCallEnded or onCallRemoved.
        calls[1].ignore();
        idle();
        assertTrue(calls[2].getDenialCapability().isAllowed());
        calls[2].deny(CallDenialReason.BUSY, handler("deny"));
        idle();
        assertEquals(CallState.ESTABLISHED, calls[0].getState());
        // The far end hangs up call 0, so it ends as CALL_DISCONNECTED; the earlier locally ended
        // call is the denied one.
        ShadowCallImpl.hangUp(calls[0]);
        idle();

        assertEquals(Arrays.asList("onCallEstablished", "onCallIgnored", "onCallDenied", "deny:ok",
                "onCallEnded:CALL_ENDED_LOCALLY", "onCallRemoved", "onCallEnded:CALL_DISCONNECTED", "onCallRemoved"), mEvents);
        assertEquals("Caller 0", calls[0].getRemoteDisplayName());
        assertEquals(CallState.IGNORED, calls[1].getState());
    }

    @Test
    public void userWithoutProviderFailsToRegisterAndCannotCall() {
        // With the HTTP configuration disabled, registration fails with NO_PROVIDER_ENABLED and
        // VoIP calling stays disallowed.
        User user = startUser(false);

        assertEquals(Arrays.asList("onClientUserCreated", "onUserRegistrationInProgress",
                "onUserRegistrationFailed:NO_PROVIDER_ENABLED"), mEvents);
        assertFalse(user.getCallService().getVoIPCallingCapability().isAllowed());
    }

    @Test
    public void callWithoutAddressFailsAndStoppedUserEndsItsCalls() {
        User user = startUser(true);
        // The call with an empty address fails on its own, so stopping the user below ends only
        // the second call and gives a single onCallEnded.
        dial(user, "");
        Call call = dial(user, "5550000");
        mEvents.clear();

        user.stop();
        idle();

        assertEquals(Arrays.asList("onCallEnded:CALL_ENDED_LOCALLY", "onUserUnregistrationComplete"), mEvents);
        assertFalse(user.getCallService().getVoIPCallingCapability().isAllowed());
        assertEquals(CallState.ENDED, call.getState());
    }

    @Test
    public void endedCallAnswersItsRequestsWithoutTheCore() {
        User user = startUser(true);
        Call call = dial(user, "5551234");
        call.end();
        idle();
        mEvents.clear();

        // Without a native call, start fails, end is reported at once and requests report errors.
        call.start();
        call.end();
        call.hold(handler("hold"));
        call.deny(handler("deny"));

        // All four results are recorded without any idle in between.
        assertEquals(Arrays.asList("onCallFailed:INTERNAL_ERROR", "onCallEnded:CALL_ENDED_LOCALLY",
                "hold:INTERNAL_ERROR", "deny:CALL_STATE_MISMATCH"), mEvents);
    }

    @Test
    public void inCallRequestsAnswerTheirHandlersAndDetailsFollowTheCall() {
        User user = startUser(true);
        Call call = dial(user, "5551234");
        mEvents.clear();

        // The second hold is refused synchronously, so its error comes before the first hold's
        // events.
        call.hold(handler("hold"));
        // A second hold while the first is pending is refused at once.
        call.hold(handler("second hold"));
        idle();
        assertEquals(CallState.HELD, call.getState());
        // The clock moves 2 s while the call is held and 3 s after unhold, and the audio details
        // below are built on these times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        call.unhold(handler("unhold"));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        call.muteAudio(true, handler("mute"));
        call.silenceSpeaker(true, handler("silence"));
        call.addCollaboration(handler("collaboration"));
        // Once collaboration has been added, a second request is refused and the capability is
        // turned off.
        call.addCollaboration(handler("collaboration again"));
        call.sendDTMF(DTMFType.FIVE);
        call.sendDTMF(DTMFType.POUND);
        call.setVideoMode(VideoMode.SEND_RECEIVE, handler("video"));
        call.setVideoResolutionPreferenceForMainVideoStreaming(new VideoResolutionPreferenceForMainVideoStreaming(1280, 720),
                handler("resolution"));
        idle();
        final AudioDetails[] audio = new AudioDetails[1];
        final List<VideoDetails> video = new ArrayList<>();
        // The details arrive through these callbacks and are read only after the following idle
        // has run the queued reads.
        call.readAudioDetails(details -> audio[0] = details);
        call.readVideoDetails(video::addAll);
        idle();

        assertEquals(Arrays.asList("second hold:CALL_STATE_MISMATCH", "onCallHeld", "hold:ok", "onCallUnheld", "unhold:ok",
                "onCallAudioMuteStatusChanged", "mute:ok", "onCallSpeakerSilenceStatusChanged", "silence:ok",
                "collaboration:ok", "collaboration again:CALL_STATE_MISMATCH", "onCallVideoChannelsUpdated", "video:ok", "resolution:ok"), mEvents);
        assertTrue(call.isAudioMuted());
        assertTrue(call.isSpeakerSilenced());
        assertFalse(call.getAddCollaborationCapability().isAllowed());
        assertTrue(call.isVideoActive());
        assertEquals(MediaDirection.SEND_RECEIVE, call.getVideoChannels().get(0).getNegotiatedDirection());
        // 3 s of talk (the 2 s on hold do not count): 150 packets of 20 ms each way, and 5 more
        // sent for each of the two digits.
        assertEquals(150, audio[0].getPacketsReceived());
        assertEquals(160, audio[0].getPacketsTransmitted());
        assertEquals("gateway.test", audio[0].getRemoteIPAddress());
        assertEquals(1, video.size());
        assertEquals(90, video.get(0).getReceiveStatistics().getPacketCount());
        assertEquals(1280, video.get(0).getReceiveStatistics().getResolutionWidth());
    }

    @Test
    public void requestsRefusedByTheCallStateReportTheirErrors() {
        User user = startUser(true);
        Call call = dial(user, "5551234");
        mEvents.clear();

        // The call is established and not held, so every request here is refused: there is no hold
        // to undo, no incoming video request to accept, an empty transfer target, nothing to join
        // and no incoming call to deny.
        call.unhold(handler("unhold"));
        call.acceptVideo(VideoMode.SEND_RECEIVE, handler("accept video"));
        call.transfer("", transferHandler("transfer"));
        call.join(handler("join"));
        call.deny(handler("deny"));
        idle();
        assertFalse(call.getUnholdCapability().isAllowed());
        assertTrue(call.getHoldCapability().isAllowed());

        assertEquals(Arrays.asList("unhold:CALL_STATE_MISMATCH", "accept video:CALL_STATE_MISMATCH",
                "transfer:INVALID_PARAMETER", "join:CALL_STATE_MISMATCH", "deny:CALL_STATE_MISMATCH"), mEvents);
        assertFalse(call.getJoinCapability().isAllowed());
    }

    @Test
    public void callsAreJoinedAndTransferred() {
        User user = startUser(true);
        Call first = dial(user, "5551001");
        first.hold(handler("hold"));
        Call second = dial(user, "5551002");
        mEvents.clear();

        assertTrue(second.getJoinCapability().isAllowed());
        // Joining with the held first call makes this call a conference and ends the first call
        // locally after join:ok.
        second.join(handler("join"));
        idle();
        assertTrue(second.isConference());
        Call third = dial(user, "5551003");
        assertTrue(second.getTransferToCapability(third).isAllowed());
        // The attended transfer reports TRYING and ACCEPTED with no RINGING, then ends both the
        // transferred call and the target call.
        second.transfer(third, transferHandler("attended"));
        idle();
        Call fourth = dial(user, "5551004");
        // A blind transfer to a number reports TRYING, RINGING and ACCEPTED before the call ends.
        fourth.transfer("5559999", transferHandler("blind"));
        idle();
        Call fifth = dial(user, "5551005");
        fifth.hold(handler("hold"));
        idle();
        assertTrue(fifth.getTransferToVoicemailCapability().isAllowed());
        // The voicemail transfer is made from a held call and reports the same progress as the
        // blind transfer.
        fifth.transferToVoicemail("sip:vm@cc.test", transferHandler("voicemail"));
        idle();

        assertEquals(Arrays.asList("onCallConferenceStatusChanged", "onCallJoined", "join:ok", "onCallEnded:CALL_ENDED_LOCALLY",
                "onCallStarted", "onCallRemoteAlerting", "onCallEstablished",
                "attended:TRYING", "attended:ACCEPTED", "attended:ok", "onCallEnded:CALL_ENDED_LOCALLY", "onCallEnded:CALL_ENDED_LOCALLY",
                "onCallStarted", "onCallRemoteAlerting", "onCallEstablished",
                "blind:TRYING", "blind:RINGING", "blind:ACCEPTED", "blind:ok", "onCallEnded:CALL_ENDED_LOCALLY",
                "onCallStarted", "onCallRemoteAlerting", "onCallEstablished", "onCallHeld", "hold:ok",
                "voicemail:TRYING", "voicemail:RINGING", "voicemail:ACCEPTED", "voicemail:ok", "onCallEnded:CALL_ENDED_LOCALLY"), mEvents);
        assertEquals(CallState.ENDED, first.getState());
        assertEquals(CallState.ENDED, third.getState());
        assertEquals(CallState.ENDED, fourth.getState());
        assertEquals(CallState.ENDED, fifth.getState());
    }

    @Test
    public void incomingVideoRequestIsAcceptedOrDenied() {
        User user = startUser(true);
        Call call = dial(user, "5551234");
        mEvents.clear();

        // requestVideo has the far end ask to add video, which sets the incoming video status to
        // SUPPORTED.
        ShadowCallImpl.requestVideo(call);
        idle();
        assertEquals(Call.IncomingVideoStatus.SUPPORTED, call.getIncomingVideoStatus());
        call.acceptVideo(VideoMode.RECEIVE_ONLY, handler("accept"));
        idle();
        assertEquals(MediaDirection.RECEIVE_ONLY, call.getVideoChannels().get(0).getNegotiatedDirection());
        ShadowCallImpl.requestVideo(call);
        // The second request is denied at once. After that there is no pending request, so the
        // next denyVideo fails and the status falls back to UNSUPPORTED.
        call.denyVideo(handler("deny"));
        idle();
        call.denyVideo(handler("deny again"));
        idle();

        assertEquals(Arrays.asList("onCallIncomingVideoAddRequestReceived", "onCallVideoChannelsUpdated",
                "onCallIncomingVideoAddRequestAccepted", "accept:ok", "onCallIncomingVideoAddRequestReceived",
                "onCallIncomingVideoAddRequestDenied", "deny:ok", "deny again:CALL_STATE_MISMATCH"), mEvents);
        assertEquals(Call.IncomingVideoStatus.UNSUPPORTED, call.getIncomingVideoStatus());
    }
}

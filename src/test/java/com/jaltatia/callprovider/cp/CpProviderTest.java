/*
 * Robolectric tests that run CpProvider against shadowed client services and check what it posts
 * on the default EventBus and returns from its getters. A Recorder registered in setUp collects
 * connection events, video update events and interaction notifications, and Done captures a
 * CompletionHandler outcome. Each test starts the provider, waits for CONNECTED, then places and
 * drives calls. Internal state such as userProvider, clientProvider and callHandler.call is read
 * through ReflectionHelpers. The static await is also used by the other test classes. tearDown
 * stops the provider, drains the main looper and only then unregisters the recorder.
 */
package com.jaltatia.callprovider.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.jaltatia.callprovider.cp.handlers.CompletionHandler;
import com.jaltatia.callprovider.enums.CallEndReason;
import com.jaltatia.callprovider.enums.CallType;
import com.jaltatia.callprovider.enums.DTMFTone;
import com.jaltatia.callprovider.enums.InteractionError;
import com.jaltatia.callprovider.enums.InteractionState;
import com.jaltatia.callprovider.enums.VideoMode;
import com.jaltatia.callprovider.notifications.ConnectionNotification;
import com.jaltatia.callprovider.notifications.InteractionNotification;
import com.jaltatia.callprovider.notifications.VideoUpdatedNotification;
import com.jaltatia.callprovider.statistics.AudioDetails;
import com.jaltatia.callprovider.statistics.VideoDetails;
import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallCreationInfo;
import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.call.DTMFType;
import com.jaltatia.clientservices.call.ShadowCallImpl;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ShadowClient;
import com.jaltatia.clientservices.user.ShadowUser;
import com.jaltatia.clientservices.user.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * P1, P2: the provider over the client services and the core's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CpProviderTest {

    /** Collects what the provider posts on EventBus. */
    public static class Recorder {
        /**
         * Holds ConnectionNotification.Event values and whole InteractionNotification objects in
         * arrival order, so has and interactionEvents must handle both kinds.
         */
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        final List<Object> videoUpdates = Collections.synchronizedList(new ArrayList<>());

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void on(ConnectionNotification notification) {
            events.add(notification.getEvent());
        }

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void on(VideoUpdatedNotification notification) {
            // The event is read from the private field mEvent through reflection rather than
            // through a getter.
            videoUpdates.add(ReflectionHelpers.getField(notification, "mEvent"));
        }

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void on(InteractionNotification notification) {
            events.add(notification);
        }

        /**
         * Matches a connection event by identity, or an interaction notification whose event is
         * the one asked for. For example, has(ACTIVE) is true once any InteractionNotification
         * with ACTIVE has arrived. The list's own lock is held while iterating, as
         * Collections.synchronizedList requires for iteration.
         */
        boolean has(Object event) {
            synchronized (events) {
                for (Object e : events) {
                    if (e == event || (e instanceof InteractionNotification && ((InteractionNotification) e).getEvent() == event)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns only the interaction events, in order and without the connection events, so a
         * test can compare the exact sequence.
         */
        List<InteractionNotification.Event> interactionEvents() {
            List<InteractionNotification.Event> list = new ArrayList<>();
            synchronized (events) {
                for (Object e : events) {
                    if (e instanceof InteractionNotification) {
                        list.add(((InteractionNotification) e).getEvent());
                    }
                }
            }
            return list;
        }
    }

    /** Records a completion. */
    static class Done implements CompletionHandler {
        /**
         * Stays null until the operation completes, then holds TRUE on success or the exception on
         * failure. Tests wait for a non-null value and then compare it with TRUE.
         */
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override
        public void onSuccess() {
            result.set(Boolean.TRUE);
        }

        @Override
        public void onError(Exception e) {
            result.set(e);
        }
    }

    private final Recorder recorder = new Recorder();
    private CpProvider provider;

    @Before
    public void setUp() {
        EventBus.getDefault().register(recorder);
        provider = new CpProvider(RuntimeEnvironment.getApplication(), CallType.AUDIO_ONLY, null,
                "gateway.test", 8443, true, "csa/resources/tenants/t1");
    }

    @After
    public void tearDown() {
        provider.stop();
        // Deliveries to the main thread still queued would be lost with the looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered last so that events delivered while the looper drains still reach this
        // recorder and not a later test's.
        EventBus.getDefault().unregister(recorder);
    }

    /** Runs the main looper until the condition holds (the client's callbacks run on their own thread). */
    static void await(BooleanSupplier condition) {
        // Five seconds of wall time. The condition is checked before the first idle, so a
        // condition that already holds returns at once. After the deadline the assertion fails
        // with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the client's thread time to post its work between idles.
                // An interrupt is turned into an AssertionError so the test fails instead of
                // carrying on.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private User user() {
        return ReflectionHelpers.getField(provider, "userProvider");
    }

    /** The call the provider follows. */
    private Call call() {
        // The call is nested two fields deep: the call field of the provider's callHandler.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(provider, "callHandler"), "call");
    }

    private void startConnected() {
        provider.start();
        await(() -> recorder.has(ConnectionNotification.Event.CONNECTED));
    }

    @Test
    public void startStopAndRestartWaitsForTheOldClient() {
        startConnected();
        // CONNECTING must be posted before CONNECTED.
        assertTrue(recorder.events.indexOf(ConnectionNotification.Event.CONNECTING)
                < recorder.events.indexOf(ConnectionNotification.Event.CONNECTED));
        assertNotNull(provider.getAvailableAudioDevices());
        assertNotNull(provider.getVideoDeviceHandler());
        User firstUser = user();
        // Kept so that, after the restart, the test can check that this client was released.
        Client firstClient = ReflectionHelpers.getField(provider, "clientProvider");
        assertTrue(((ShadowUser) Shadow.extract(firstUser)).isRegistered());

        provider.stop();
        recorder.events.clear();
        // At once: the old client is still shutting down on its thread.
        provider.start();

        // Checked only once the new connection is up. By then the old user is unregistered, the
        // old client's mNativeStorage reads zero, and a new User object is registered.
        await(() -> recorder.has(ConnectionNotification.Event.CONNECTED));
        assertFalse(((ShadowUser) Shadow.extract(firstUser)).isRegistered());
        assertEquals(0L, (long) ReflectionHelpers.getField(firstClient, "mNativeStorage"));
        assertTrue(user() != firstUser);
        assertTrue(((ShadowUser) Shadow.extract(user())).isRegistered());
    }

    @Test
    public void audioCallIsDialledFollowedAndEnded() {
        startConnected();
        // The three arguments come back as the remote number, the service name and the user name:
        // "route-7", "42,WV,N" and "token" below.
        provider.makeAudioOnlyCall("route-7", "42,WV,N", "token");
        await(() -> recorder.has(InteractionNotification.Event.ACTIVE));
        // The call passes through INITIATING and REMOTE_ALERTING before ACTIVE, with nothing in
        // between.
        assertEquals(Arrays.asList(InteractionNotification.Event.INITIATING,
                InteractionNotification.Event.REMOTE_ALERTING, InteractionNotification.Event.ACTIVE),
                recorder.interactionEvents());
        assertEquals(InteractionState.ACTIVE, provider.getInteractionState());
        assertEquals("route-7", provider.getRemoteNumber());
        assertEquals("route-7", provider.getRemoteAddress());
        assertEquals(com.jaltatia.clientservices.call.CallType.HTTP, provider.getCallType());
        CallCreationInfo info = ((ShadowCallImpl) Shadow.extract(call())).getCreationInfo();
        assertEquals("https://gateway.test:8443/csa/resources/tenants/t1", info.getURL());
        assertEquals("42,WV,N", info.getServiceName());
        assertEquals("token", info.getUserName());
        // idleFor moves the clock the elapsed time follows, so three seconds of looper time give
        // at least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(provider.getCallTimeElapsed() >= 3000);

        Done mute = new Done();
        provider.muteAudio(true, mute);
        // The mute completes asynchronously, so its result is awaited before isMuted is read.
        await(() -> mute.result.get() != null);
        assertEquals(Boolean.TRUE, mute.result.get());
        assertTrue(provider.isMuted());

        provider.sendDTMF(DTMFTone.POUND);
        // DTMF is checked without waiting, so the tone reaches the call synchronously, with
        // DTMFTone.POUND sent as DTMFType.POUND.
        assertEquals(Collections.singletonList(DTMFType.POUND), ((ShadowCallImpl) Shadow.extract(call())).getDigitsReceived());

        Done hold = new Done();
        provider.hold(hold);
        await(() -> hold.result.get() != null);
        assertTrue(provider.isHeld());
        assertEquals(InteractionState.HELD, provider.getInteractionState());
        // The HELD notification can arrive after the hold completion, so it is awaited on its own.
        await(() -> recorder.has(InteractionNotification.Event.HELD));

        AtomicReference<AudioDetails> details = new AtomicReference<>();
        // The details come through a callback, and the codec is whatever the shadowed call
        // reports.
        provider.readAudioDetails(details::set);
        await(() -> details.get() != null);
        assertEquals("PCMU", details.get().getCodec());

        provider.endCall();
        await(() -> recorder.has(InteractionNotification.Event.ENDED));
        // ENDED is the last event posted, so its notification is read from the end of the list.
        InteractionNotification ended = (InteractionNotification) recorder.events.get(recorder.events.size() - 1);
        assertEquals(CallEndReason.CALL_ENDED_LOCALLY, ended.getCallEndReason());
        // Once the call has ended, its state, hold flag and video mode are cleared.
        assertNull(provider.getInteractionState());
        assertFalse(provider.isHeld());
        assertNull(provider.getVideoMode());
        // The call's time stays readable once it has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The elapsed time includes the three seconds idled during the call but not the three
        // after it ended: at least 3000 ms and under 6000 ms.
        long elapsed = provider.getCallTimeElapsed();
        assertTrue(elapsed >= 3000 && elapsed < 6000);
    }

    @Test
    public void videoCallFollowsItsVideoModeAndStatistics() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera is registered before start so the video call has a camera to capture from.
        ShadowCamera.addCameraInfo(0, back);
        startConnected();
        provider.makeCall("route-7", "42,VI,N", "token");
        await(() -> recorder.has(InteractionNotification.Event.ACTIVE));
        // Video channels appear after ACTIVE, so they are awaited separately.
        await(() -> !provider.getVideoChannels().isEmpty());
        // A video update reaches its subscribers with its event.
        await(() -> !recorder.videoUpdates.isEmpty());
        // The first video update a subscriber receives is VIDEO_UPDATING.
        assertEquals(VideoUpdatedNotification.Event.VIDEO_UPDATING, recorder.videoUpdates.get(0));
        assertTrue(provider.isVideoActive());
        assertEquals(VideoMode.SEND_RECEIVE, provider.getVideoMode());
        assertTrue(provider.isVideoEnabled());

        AtomicReference<VideoDetails> details = new AtomicReference<>();
        provider.readVideoDetails(details::set);
        await(() -> details.get() != null);
        assertEquals("H264", details.get().getCodec());

        // Muting video keeps receiving: the channel goes to RECEIVE_ONLY.
        Done mute = new Done();
        provider.muteVideo(true, mute);
        // the core reports the new direction just before it answers the request, and a request
        // made while one is unanswered is refused
        await(() -> provider.isVideoMuted() && ReflectionHelpers.getField(call(), "mSetVideoModeHandler") == null);
        assertEquals(VideoMode.RECEIVE_ONLY, provider.getVideoMode());

        Done inactive = new Done();
        provider.setVideoMode(VideoMode.INACTIVE, inactive);
        await(() -> inactive.result.get() != null);
        // INACTIVE turns off both sending and receiving, so video is neither enabled nor active.
        assertEquals(VideoMode.INACTIVE, provider.getVideoMode());
        assertFalse(provider.isVideoEnabled());
        assertFalse(provider.isVideoActive());
    }

    @Test
    public void failedAndRemotelyEndedCallsAndOneCallAtATime() {
        // Replaces the provider from setUp with an http one on port 8080 with an empty path, which
        // tearDown then stops.
        provider = new CpProvider(RuntimeEnvironment.getApplication(), CallType.AUDIO_ONLY, null,
                "gateway.test", 8080, false, "");
        startConnected();
        // No route point: the call fails and the provider is free for the next one.
        provider.makeAudioOnlyCall("", "42,WV,N", "token");
        await(() -> recorder.has(InteractionNotification.Event.FAILED));
        InteractionNotification failed = (InteractionNotification) recorder.events.get(recorder.events.size() - 1);
        // The failure carries INVALID_PARAMETER as its error.
        assertEquals(InteractionError.INVALID_PARAMETER, failed.getError());

        recorder.events.clear();
        provider.makeAudioOnlyCall("route-7", "42,WV,N", "token");
        await(() -> recorder.has(InteractionNotification.Event.ACTIVE));
        // The empty path falls back to "csa/resources/tenants/default", and false gives the http
        // scheme.
        assertEquals("http://gateway.test:8080/csa/resources/tenants/default",
                ((ShadowCallImpl) Shadow.extract(call())).getCreationInfo().getURL());
        Call first = call();
        // Calls onCallHeldRemotely on the call directly, as the far end would, and the flag is set
        // without waiting.
        ShadowClient.invoke(first, "onCallHeldRemotely");
        assertTrue(provider.isHeldRemotely());
        // A second call while one is up is not placed.
        provider.makeCall("route-8", "43,VI,N", "token");
        shadowOf(Looper.getMainLooper()).idle();
        // The second request is dropped: the same call object stays in place and the remote number
        // is unchanged.
        assertSame(first, call());
        assertEquals("route-7", provider.getRemoteNumber());

        // A hang-up from the far end ends the call with CALL_DISCONNECTED rather than
        // CALL_ENDED_LOCALLY.
        ShadowCallImpl.hangUp(first);
        await(() -> recorder.has(InteractionNotification.Event.ENDED));
        InteractionNotification ended = (InteractionNotification) recorder.events.get(recorder.events.size() - 1);
        assertEquals(CallEndReason.CALL_DISCONNECTED, ended.getCallEndReason());

        // The next call is not held by the far end.
        recorder.events.clear();
        provider.makeAudioOnlyCall("route-8", "43,WV,N", "token");
        await(() -> recorder.has(InteractionNotification.Event.ACTIVE));
        // The remote-hold flag from the previous call does not carry over to the new one.
        assertFalse(provider.isHeldRemotely());
    }

    @Test
    public void callBeforeTheUserExistsOrWithoutACallServiceIsNotPlaced() {
        // Before start there is no user, so both kinds of call are dropped without any interaction
        // event and the state stays null.
        provider.makeAudioOnlyCall("route-7", "42,WV,N", "token");
        provider.makeCall("route-7", "42,VI,N", "token");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.interactionEvents().isEmpty());
        assertNull(provider.getInteractionState());

        // Nor is one by a user the core gave no call service.
        startConnected();
        ShadowUser core = Shadow.extract(user());
        CallService callService = ReflectionHelpers.getField(core, "mCallService");
        // The call service is removed from both the User and its shadow, so neither of them can
        // supply one.
        ReflectionHelpers.setField(user(), "mCallService", null);
        ReflectionHelpers.setField(core, "mCallService", null);
        provider.makeCall("route-7", "42,VI,N", "token");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.interactionEvents().isEmpty());
        // given back for the user's stop
        ReflectionHelpers.setField(core, "mCallService", callService);
    }
}

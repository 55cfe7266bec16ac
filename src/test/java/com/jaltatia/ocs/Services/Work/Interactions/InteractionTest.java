/*
 * Runs whole audio and video interactions end to end under Robolectric. Each test connects an
 * interaction to its service, starts it against a local ContactCentreServer, and waits on the main
 * looper for listener calls that Recorder writes down as strings. Assertions then read the session
 * bodies the server kept, and, by reflection, the call held by the provider's call handler; its
 * shadow exposes creation info and DTMF digits. setUp resets process statics, starts the server
 * and fills the ConfigDTO singleton. tearDown discards the interaction and waits for its provider
 * to shut down before stopping the server. A test waits for "connected" before start and for
 * "active" before using in-call controls.
 */
package com.jaltatia.ocs.Services.Work.Interactions;

import static com.jaltatia.ocs.Services.Work.Interactions.InteractionHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.jaltatia.callprovider.calls.CallProvider;
import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallCreationInfo;
import com.jaltatia.clientservices.call.DTMFType;
import com.jaltatia.clientservices.call.ShadowCallImpl;
import com.jaltatia.ocs.Base.DTO.ConfigDTO;
import com.jaltatia.ocs.Config.Config;
import com.jaltatia.ocs.Config.WebGatewayConfiguration;
import com.jaltatia.ocs.Exceptions.AuthorizationTokenException;
import com.jaltatia.ocs.Providers.ProviderFactory;
import com.jaltatia.ocs.Services.Device.Video.Enums.CallQuality;
import com.jaltatia.ocs.Services.Statistics.AudioDetails;
import com.jaltatia.ocs.Services.Statistics.VideoDetails;
import com.jaltatia.ocs.Services.Work.Enums.AudioDeviceError;
import com.jaltatia.ocs.Services.Work.Enums.AudioDeviceType;
import com.jaltatia.ocs.Services.Work.Enums.DTMFTone;
import com.jaltatia.ocs.Services.Work.Enums.InteractionError;
import com.jaltatia.ocs.Services.Work.Enums.InteractionState;
import com.jaltatia.ocs.Services.Work.Enums.InteractionType;
import com.jaltatia.ocs.Services.Work.Enums.PlatformType;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.ConnectionListener;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.OnAudioDeviceChangeListener;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.VideoInteractionListener;
import com.jaltatia.standin.ContactCentreServer;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class InteractionTest {

    /**
     * The route point the server returns with each session; an AMC call must dial exactly this
     * number.
     */
    private static final String ROUTE_POINT = "7001";

    /** Every listener call of the interaction, in order, as text. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * events is a CopyOnWriteArrayList because the Recorder appends from the client's callback
     * thread while await polls from the test thread.
     */
    private final Recorder recorder = new Recorder();
    private ContactCentreServer server;
    /**
     * Set by connected, or directly, so tearDown can discard whichever interaction a test made; it
     * stays null when a test never makes one.
     */
    private AbstractInteraction interaction;

    @Before
    public void setUp() throws Exception {
        // reset runs first, so an earlier test's App client and EventBus instance cannot refuse or
        // swallow this test's client.
        InteractionHost.reset();
        server = new ContactCentreServer(0, ROUTE_POINT);
        // Must follow the server's creation because the Config needs its port; null keeps the
        // default session path.
        configure(null);
        // A non-empty token lets start proceed; the refused-start test shows that an empty one
        // makes start throw.
        ConfigDTO.getInstance().setAuthToken("token-1");
    }

    @After
    public void tearDown() {
        if (interaction != null) {
            // The provider is read before discard, and the wait for clientShutdownLock to become
            // null lets its shutdown finish before the server stops and statics are reset.
            Object provider = ReflectionHelpers.getField(interaction, "callProvider");
            interaction.discard();
            await(() -> ReflectionHelpers.getField(provider, "clientShutdownLock") == null);
        }
        server.stop();
        InteractionHost.reset();
    }

    private void configure(String amcUrlPath) {
        ConfigDTO config = ConfigDTO.getInstance();
        config.setApplication(RuntimeEnvironment.getApplication());
        config.setConfig(new Config("127.0.0.1", server.getPort(), false, amcUrlPath));
        config.setWebGatewayConfiguration(new WebGatewayConfiguration("gateway.test", 8443, true, null));
    }


    /** The interaction once its service is connected: a call made before that is not placed. */
    private <T extends AbstractInteraction> T connected(T newInteraction) {
        // Stored before the wait so tearDown still discards the interaction if the wait times out.
        interaction = newInteraction;
        newInteraction.registerConnectionListener(recorder);
        await(() -> events.contains("connected"));
        return newInteraction;
    }

    private AudioInteraction startAudio(AudioDeviceSwitchHelper helper) throws AuthorizationTokenException {
        // The recorder given to the constructor receives the audio device reports that the device
        // test waits for.
        AudioInteraction audio = connected(new AudioInteraction(helper, recorder));
        // The listener is registered before start so that "initiating" and every later state are
        // recorded.
        audio.registerListener(recorder);
        audio.start();
        return audio;
    }

    private static CallProvider provider(InteractionType type) {
        // The tests rely on this returning the provider the interaction used, since they read the
        // call from it after start.
        return ProviderFactory.getCallProvider(type);
    }

    private static ShadowCallImpl call(InteractionType type) {
        // Follows the provider's callHandler to its call, then extracts the ShadowCallImpl that
        // holds the creation info and the DTMF digits received.
        return Shadow.extract(ReflectionHelpers.getField(ReflectionHelpers.getField(provider(type), "callHandler"), "call"));
    }

    @Test
    public void audioInteractionCreatesASessionCallsItsRoutePointAndDeletesItAtTheEnd() throws Exception {
        // A null helper leaves the choice of audio device to the interaction.
        startAudio(null);
        await(() -> events.contains("active"));
        assertEquals(1, server.getSessions().size());
        // Only one session exists, so its key is the work request id this call must carry.
        String workRequestId = server.getSessions().keySet().iterator().next();
        assertTrue(server.getSessions().get(workRequestId).contains("\"primaryChannel\" : \"VOICE\""));
        CallCreationInfo info = call(InteractionType.AUDIO_ONLY).getCreationInfo();
        assertEquals(ROUTE_POINT, info.getNumber());
        // Worked example: a work request id "abc" gives the service name "abc,WV,N"; the video
        // test expects ",VI,N" in its place.
        assertEquals(workRequestId + ",WV,N", info.getServiceName());
        // The auth token set in setUp is passed as the call's user name.
        assertEquals("token-1", info.getUserName());
        assertEquals("https://gateway.test:8443/csa/resources/tenants/default", info.getURL());
        assertEquals(InteractionState.ACTIVE, interaction.getInteractionState());

        interaction.end();
        // Ending the interaction also deletes its session on the server, so the wait includes an
        // empty session map.
        await(() -> events.contains("ended") && server.getSessions().isEmpty());
        // Events before "initiating", such as "connected", are cut off, and no "queued" may appear
        // between alerting and active.
        assertEquals(List.of("initiating", "remoteAlerting", "active", "ended"), events.subList(events.indexOf("initiating"), events.size()));
    }

    @Test
    public void startIsRefusedWithoutATokenAndAFailedSessionIsAServerError() throws Exception {
        // With an empty token, start throws before any session exists, and the same interaction
        // can still be started once a token is set.
        ConfigDTO.getInstance().setAuthToken("");
        AudioInteraction audio = connected(new AudioInteraction(null, null));
        assertThrows(AuthorizationTokenException.class, audio::start);

        ConfigDTO.getInstance().setAuthToken("token-1");
        // A path the server does not answer makes session creation fail; the interaction reports
        // SERVER_ERROR, enters FAILED, and no session remains.
        configure("no/such/path");
        audio.registerListener(recorder);
        audio.start();
        await(() -> events.contains("failed SERVER_ERROR"));
        assertEquals(InteractionState.FAILED, audio.getInteractionState());
        assertTrue(server.getSessions().isEmpty());
    }

    @Test
    public void videoInteractionCallsWithVideoContextAndMode() throws Exception {
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front-facing camera at index 0 before the video interaction is built.
        ShadowCamera.addCameraInfo(0, camera);
        VideoInteraction video = connected(new VideoInteraction(null, null));
        video.registerListener(recorder);
        video.start();
        await(() -> events.contains("active"));
        String workRequestId = server.getSessions().keySet().iterator().next();
        assertTrue(server.getSessions().get(workRequestId).contains("\"primaryChannel\" : \"VIDEO\""));
        assertEquals(workRequestId + ",VI,N", call(InteractionType.VIDEO).getCreationInfo().getServiceName());
        // A new video call is set up to both send and receive.
        assertEquals(com.jaltatia.callprovider.enums.VideoMode.SEND_RECEIVE, provider(InteractionType.VIDEO).getVideoMode());

        // Each change waits for the interaction's flag and for videoModeAnswered before the next
        // change, so no request is made while another is still unanswered.
        video.muteVideo(true);
        await(() -> video.isVideoMuted() && videoModeAnswered());
        video.muteVideo(false);
        await(() -> !video.isVideoMuted() && videoModeAnswered());
        video.enableVideo(false);
        await(() -> !video.isVideoEnabled() && videoModeAnswered());
        video.enableVideo(true);
        // The last step waits only on the flag, because nothing but tearDown follows.
        await(video::isVideoEnabled);
    }

    /**
     * The core reports a video call's new direction just before it answers the request, and a
     * request made while one is unanswered is refused.
     */
    private static boolean videoModeAnswered() {
        // Reads the raw call object rather than its shadow, because mSetVideoModeHandler is a
        // field of the call itself and is null once the pending request has been answered.
        Object call = ReflectionHelpers.getField(ReflectionHelpers.getField(provider(InteractionType.VIDEO), "callHandler"), "call");
        return ReflectionHelpers.getField(call, "mSetVideoModeHandler") == null;
    }

    @Test
    public void eliteInteractionCallsTheDestinationWithItsContextAndNoSession() throws Exception {
        AudioInteraction audio = connected(new AudioInteraction(null, null));
        // On the ELITE platform the destination address is dialled directly, the context becomes
        // the service name, and no AMC session is created.
        audio.setPlatformType(PlatformType.ELITE);
        audio.setDestinationAddress("5551234");
        audio.setContext("caller-context");
        audio.registerListener(recorder);
        audio.start();
        await(() -> events.contains("active"));
        CallCreationInfo info = call(InteractionType.AUDIO_ONLY).getCreationInfo();
        assertEquals("5551234", info.getNumber());
        assertEquals("caller-context", info.getServiceName());
        assertTrue(server.getSessions().isEmpty());
    }

    @Test
    public void inCallControlsReachTheCall() throws Exception {
        AudioInteraction audio = startAudio(null);
        await(() -> events.contains("active"));

        // Each control waits for its reported event before the next one, so the event order
        // matches the order of the requests.
        audio.muteAudio(true);
        await(() -> events.contains("audioMuted true"));
        assertTrue(audio.isAudioMuted());
        audio.muteAudio(false);
        await(() -> events.contains("audioMuted false"));

        audio.hold();
        await(() -> events.contains("held"));
        assertTrue(audio.isHeld());
        audio.unhold();
        await(() -> events.contains("unheld"));

        audio.sendDtmf(DTMFTone.FIVE);
        audio.sendDtmf(DTMFTone.POUND);
        // DTMFTone values arrive as the core's DTMFType in the order sent, so the wait holds until
        // both digits are there.
        await(() -> call(InteractionType.AUDIO_ONLY).getDigitsReceived().size() == 2);
        assertEquals(List.of(DTMFType.FIVE, DTMFType.POUND), call(InteractionType.AUDIO_ONLY).getDigitsReceived());

        audio.end();
        await(() -> events.contains("ended"));
        // Ending the interaction removes it from InteractionCache.
        assertTrue(InteractionCache.getInstance().isEmpty());
    }

    @Test
    public void aSecondInteractionWhileOneIsActiveFailsInProgressAndLeavesTheFirstItsCall() throws Exception {
        AudioInteraction first = startAudio(null);
        await(() -> events.contains("active"));
        // The raw Call is captured while the first interaction is active, so it can be hung up
        // from the call's side later.
        Call call = ReflectionHelpers.getField(ReflectionHelpers.getField(provider(InteractionType.AUDIO_ONLY), "callHandler"), "call");
        List<String> secondEvents = new CopyOnWriteArrayList<>();
        AudioInteraction second = new AudioInteraction(null, null);
        // Only failure, audio mute and end are sent to secondEvents; any other callback of the
        // second interaction would still go to the shared events through the inherited methods.
        second.registerListener(new Recorder() {
            @Override
            public void onInteractionFailed(InteractionError interactionError) {
                secondEvents.add("failed " + interactionError);
            }

            @Override
            public void onInteractionAudioMuteStatusChanged(boolean muted) {
                secondEvents.add("audioMuted " + muted);
            }

            @Override
            public void onInteractionEnded() {
                secondEvents.add("ended");
            }
        });
        // the first keeps its call and its controls, and the second hears nothing of it
        first.muteAudio(true);
        await(() -> events.contains("audioMuted true"));
        // start fails at once: the state is FAILED as soon as it returns, without waiting, and the
        // first interaction and its one session are left untouched.
        second.start();
        assertEquals(InteractionState.FAILED, second.getInteractionState());
        assertEquals(InteractionState.ACTIVE, first.getInteractionState());
        assertEquals(1, server.getSessions().size());
        // Hanging up from the call's side ends the first interaction and deletes its session;
        // secondEvents then holds only the failure, so the second heard neither the mute nor the
        // end.
        ShadowCallImpl.hangUp(call);
        await(() -> events.contains("ended") && server.getSessions().isEmpty());
        assertEquals(List.of("failed IN_PROGRESS"), secondEvents);
    }

    @Test
    public void audioDevicesAreListedChosenByTheAppsHelperAndReported() throws Exception {
        // The helper maps the offered devices to one choice: a list containing SPEAKER yields
        // SPEAKER, and a list without it yields its first entry.
        AudioInteraction audio = startAudio(devices -> devices.contains(AudioDeviceType.SPEAKER) ? AudioDeviceType.SPEAKER : devices.get(0));
        await(() -> events.contains("active"));
        List<AudioDeviceType> devices = audio.getAvailableAudioDevices();
        assertTrue(devices.toString(), devices.contains(AudioDeviceType.SPEAKER));
        await(() -> events.contains("device SPEAKER"));

        // Picks whichever of the first two devices is not SPEAKER, so the test needs at least two
        // devices: [SPEAKER, X] and [X, SPEAKER] both give X.
        AudioDeviceType other = devices.get(devices.get(0) == AudioDeviceType.SPEAKER ? 1 : 0);
        audio.setAudioDevice(other);
        await(() -> events.contains("device " + other));
    }

    @Test
    public void callQualityIsReportedEveryThreeSecondsFromTheStatistics() throws Exception {
        startAudio(null);
        await(() -> events.contains("active"));
        int before = recorder.qualities.size();
        // before is taken first, so only a report that follows this advance of the main looper
        // clock by one monitor interval counts; the latest report must be EXCELLENT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallQualityCalculator.QUALITY_MONITOR_INTERVAL_MILLISECONDS));
        await(() -> recorder.qualities.size() > before);
        assertEquals(CallQuality.EXCELLENT, recorder.qualities.get(recorder.qualities.size() - 1));
    }

    @Test
    public void callQualityBandsFollowTheMos() {
        // Arguments are round-trip time, received jitter, transmitted jitter and packet loss rate;
        // each worse set of values drops exactly one band, from EXCELLENT with all zeros to BAD at
        // 1000, 200, 200, 30.
        assertEquals(CallQuality.EXCELLENT, quality(0, 0, 0, 0));
        assertEquals(CallQuality.GOOD, quality(100, 20, 20, 2));
        assertEquals(CallQuality.FAIR, quality(300, 50, 50, 5));
        assertEquals(CallQuality.POOR, quality(400, 100, 100, 14));
        assertEquals(CallQuality.BAD, quality(1000, 200, 200, 30));
    }

    private static CallQuality quality(int rtt, int jitterReceived, int jitterTransmitted, int loss) {
        // The core statistics object gets its fields by reflection and is wrapped twice, first by
        // the call provider's AudioDetails and then by this package's, which is the type the
        // calculator takes.
        com.jaltatia.clientservices.call.AudioDetails core = new com.jaltatia.clientservices.call.AudioDetails();
        ReflectionHelpers.setField(core, "mRoundTripTimeMillis", rtt);
        ReflectionHelpers.setField(core, "mAverageJitterReceivedMillis", jitterReceived);
        ReflectionHelpers.setField(core, "mAverageJitterTransmittedMillis", jitterTransmitted);
        ReflectionHelpers.setField(core, "mCurrentPacketLossRate", loss);
        return CallQualityCalculator.getMOSFromTheAudioCallStats(
                new AudioDetails(new com.jaltatia.callprovider.statistics.AudioDetails(core)));
    }

    @Test
    public void statisticsAreReadThroughTheInteraction() throws Exception {
        VideoInteraction video = connected(new VideoInteraction(null, null));
        video.registerListener(recorder);
        video.start();
        await(() -> events.contains("active"));
        // One second of looper time lets statistics build up, so packet counts and the receive
        // frame rate are above zero when read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AtomicReference<AudioDetails> audio = new AtomicReference<>();
        AtomicReference<VideoDetails> videoDetails = new AtomicReference<>();
        // Both reads answer through callbacks, possibly on another thread, so the results are held
        // in AtomicReferences and awaited.
        video.readAudioDetails(audio::set);
        video.readVideoDetails(videoDetails::set);
        await(() -> audio.get() != null && videoDetails.get() != null);
        assertEquals("PCMU", audio.get().getCodec());
        assertTrue(audio.get().getPacketsTransmitted() > 0);
        assertTrue(videoDetails.get().getReceiveFrameRate() > 0);
    }

    @Test
    public void connectionStatusReachesConnectionListeners() throws Exception {
        // Assigned to interaction directly rather than through connected, so tearDown still
        // discards it.
        AudioInteraction audio = new AudioInteraction(null, null);
        interaction = audio;
        audio.registerConnectionListener(recorder);
        await(() -> events.contains("connected"));
        audio.unregisterConnectionListener(recorder);
        // Exactly one "connected" means the listener was told once, and nothing reached it after
        // it was unregistered.
        assertEquals(1, events.stream().filter("connected"::equals).count());
    }

    /** Records every listener call as text. */
    private class Recorder implements VideoInteractionListener, ConnectionListener, OnAudioDeviceChangeListener {
        final List<CallQuality> qualities = new CopyOnWriteArrayList<>();

        @Override
        public void onInteractionInitiating() {
            events.add("initiating");
        }

        @Override
        public void onInteractionRemoteAlerting() {
            events.add("remoteAlerting");
        }

        @Override
        public void onInteractionQueued() {
            events.add("queued");
        }

        @Override
        public void onInteractionActive() {
            events.add("active");
        }

        @Override
        public void onInteractionHeld() {
            events.add("held");
        }

        @Override
        public void onInteractionUnheld() {
            events.add("unheld");
        }

        @Override
        public void onInteractionHeldRemotely() {
            events.add("heldRemotely");
        }

        @Override
        public void onInteractionUnheldRemotely() {
            events.add("unheldRemotely");
        }

        @Override
        public void onInteractionFailed(InteractionError interactionError) {
            events.add("failed " + interactionError);
        }

        @Override
        public void onInteractionEnded() {
            events.add("ended");
        }

        @Override
        public void onInteractionAudioMuteStatusChanged(boolean muted) {
            events.add("audioMuted " + muted);
        }

        @Override
        public void onInteractionSpeakerMuteStatusChanged(boolean muted) {
            events.add("speakerMuted " + muted);
        }

        @Override
        public void onInteractionCallQualityChanged(CallQualityNotification notification) {
            // Every quality report must carry a quality; the recorded values are what the quality
            // test compares.
            assertNotNull(notification.getCallQuality());
            qualities.add(notification.getCallQuality());
        }

        @Override
        public void onInteractionVideoMuteStatusChanged(boolean muted) {
            events.add("videoMuted " + muted);
        }

        @Override
        public void onInteractionVideoEnabledStatusChanged(boolean enabled) {
            events.add("videoEnabled " + enabled);
        }

        @Override
        public void onInteractionServiceConnecting() {
            events.add("connecting");
        }

        @Override
        public void onInteractionServiceConnected() {
            events.add("connected");
        }

        @Override
        public void onInteractionServiceDisconnected(InteractionError interactionError) {
            events.add("disconnected " + interactionError);
        }

        @Override
        public void onAudioDeviceListChanged(List<AudioDeviceType> audioDeviceTypes) {
            events.add("devices " + audioDeviceTypes);
        }

        @Override
        public void onAudioDeviceChanged(AudioDeviceType audioDeviceType) {
            events.add("device " + audioDeviceType);
        }

        @Override
        public void onAudioDeviceError(AudioDeviceError audioDeviceError) {
            events.add("deviceError " + audioDeviceError);
        }
    }
}

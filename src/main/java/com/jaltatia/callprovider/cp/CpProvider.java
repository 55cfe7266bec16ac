/*
 * Adapts a client-services calling SDK to the CallProvider interface. start builds a config, a
 * client on a dedicated notification HandlerThread, the client's media engine and audio, video and
 * call handlers, then asynchronously creates an anonymous user whose call service gets a listener.
 * dial builds a gateway URL from the constructor settings and places calls through that user's
 * call service, and most query and control methods delegate to the shared CallHandler, returning
 * null, false or 0 when it does not exist yet. stop tears down the handlers, the user and the
 * client, closing a latch that clientShutdownComplete counts down and that the next start waits on
 * for up to five seconds.
 */
package com.jaltatia.callprovider.cp;

import android.app.Application;
import android.os.HandlerThread;

import com.jaltatia.callprovider.base.logger.Logger;
import com.jaltatia.callprovider.calls.CallProvider;
import com.jaltatia.callprovider.cp.handlers.AudioHandler;
import com.jaltatia.callprovider.cp.handlers.CPAudioDeviceSwitchHelper;
import com.jaltatia.callprovider.cp.handlers.CPAudioDeviceType;
import com.jaltatia.callprovider.cp.handlers.CallHandler;
import com.jaltatia.callprovider.cp.handlers.CallServiceHandler;
import com.jaltatia.callprovider.cp.handlers.ClientHandler;
import com.jaltatia.callprovider.cp.handlers.CompletionHandler;
import com.jaltatia.callprovider.cp.handlers.ConfigHandler;
import com.jaltatia.callprovider.cp.handlers.DefaultAudioDeviceSwitchHelper;
import com.jaltatia.callprovider.cp.handlers.DefaultCompletionHandler;
import com.jaltatia.callprovider.cp.handlers.OnAudioDeviceChangeListener;
import com.jaltatia.callprovider.cp.handlers.VideoHandler;
import com.jaltatia.callprovider.cp.parsers.CallStateParser;
import com.jaltatia.callprovider.enums.CallType;
import com.jaltatia.callprovider.enums.DTMFTone;
import com.jaltatia.callprovider.enums.InteractionState;
import com.jaltatia.callprovider.enums.VideoResolution;
import com.jaltatia.callprovider.interfaces.VideoDeviceInterface;
import com.jaltatia.callprovider.statistics.callbacks.AudioDetailsCallback;
import com.jaltatia.callprovider.statistics.callbacks.VideoDetailsCallback;
import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallCreationInfo;
import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.call.CallState;
import com.jaltatia.clientservices.call.VideoChannel;
import com.jaltatia.clientservices.call.VideoMode;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.CreateUserCompletionHandler;
import com.jaltatia.clientservices.client.UserCreatedException;
import com.jaltatia.clientservices.media.AudioMode;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.user.User;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CpProvider implements CallProvider {

    private Logger mLogger = Logger.getLogger(CpProvider.class.getSimpleName());

    /**
     * Non-null only between closeClientShutdownLock and clientShutdownComplete; while it is set, a
     * new start blocks on it so two clients do not overlap.
     */
    private CountDownLatch clientShutdownLock;

    private Application application;
    private ConfigHandler configHandler;
    private ClientHandler clientHandler;
    private MediaServicesInstance mediaEngineProvider;
    private Client clientProvider;
    private User userProvider;
    private CallServiceHandler callServiceHandler;
    private VideoHandler videoHandler;
    private AudioHandler audioHandler;
    private CallHandler callHandler;
    private OnAudioDeviceChangeListener audioDeviceChangeListener;

    private String aawgAddress = "";
    private int aawgPort = 443;
    private String aawgProtocol = "https";
    private String aawgUrlPath = "csa/resources/tenants/default";
    /**
     * Created lazily by start, reused while still alive, and quit and cleared by
     * clientShutdownComplete so the next start makes a fresh one.
     */
    private HandlerThread notificationThread = null;

    private CPAudioDeviceSwitchHelper audioDeviceSwitchHelper;

    /**
     * Only stores settings; nothing is connected until start. For example, useSSL false, port 8080
     * and a null path give protocol "http", port 8080 and the default tenant path.
     */
    public CpProvider(final Application application,
                      final CallType callType,
                      final CPAudioDeviceSwitchHelper audioDeviceSwitchHelper,
                      final String aawgAddress,
                      final int aawgPort,
                      final boolean useSSL,
                      final String aawgUrlPath) {
        this.application = application;
        // A null helper falls back to the default helper built for the given call type.
        if (audioDeviceSwitchHelper != null) {
            this.audioDeviceSwitchHelper = audioDeviceSwitchHelper;
        } else {
            this.audioDeviceSwitchHelper = new DefaultAudioDeviceSwitchHelper(callType);
        }
        this.aawgAddress = aawgAddress;
        this.aawgPort = aawgPort;

        if (useSSL) {
            this.aawgProtocol = "https";
        } else {
            this.aawgProtocol = "http";
        }

        // Both null and empty keep the default path, so callers cannot set an empty path.
        if (aawgUrlPath != null && !aawgUrlPath.isEmpty()) {
            this.aawgUrlPath = aawgUrlPath;
        }
    }

    /**
     * The flag is not remembered: before start or after stop the audio handler is null and the
     * call does nothing.
     */
    @Override
    public void setHandleAudioDeviceSwitch(boolean handleAudioDeviceSwitch) {
        if (this.audioHandler != null) {
            this.audioHandler.setHandleAudioDeviceSwitch(handleAudioDeviceSwitch);
        }
    }

    /**
     * The listener is only read when start builds the AudioHandler, so a listener set after start
     * reaches the handler at the next start.
     */
    @Override
    public void setAudioDeviceChangeListener(OnAudioDeviceChangeListener listener) {
        this.audioDeviceChangeListener = listener;
    }

    @Override
    public List<CPAudioDeviceType> getAvailableAudioDevices() {
        // Returns null rather than an empty list when the provider is not started.
        if (audioHandler != null) {
            return audioHandler.getAvailableAudioDevices();
        }
        return null;
    }

    @Override
    public void setAudioDeviceType(CPAudioDeviceType type) {
        if (audioHandler != null) {
            audioHandler.setAudioDeviceType(type);
        }
    }

    @Override
    public void start() {
        mLogger.finer("entering start");
        try {
            // Without an application nothing is built and start only logs a warning.
            if (application != null) {
                if (clientShutdownLock != null) {
                    mLogger.finer("CP: Waiting for previous client instance to shut down....");
                    // await returns false on timeout; an interrupt while waiting throws
                    // InterruptedException, handled by the catch below.
                    boolean latchUnlockedSuccessfully =
                            clientShutdownLock.await(5, TimeUnit.SECONDS);
                    if (!latchUnlockedSuccessfully) {
                        // Only continue if the latch unlocked. If the latch timed out, the previous
                        // client has not completed its shutdown, so the provider cannot start again.
                        mLogger.severe("CP: Cannot start provider: previous provider has not shut down.");
                        return;
                    }
                    else {
                        mLogger.finer("CP: Client has shut down, continuing...");
                    }
                }

                // Each start creates new config and client handlers, replacing any left from an
                // earlier start.
                this.configHandler = new ConfigHandler();
                this.clientHandler = new ClientHandler(this);

                // A thread that is still alive is reused; one that has been quit is replaced,
                // because a dead HandlerThread cannot be restarted.
                if (notificationThread == null || notificationThread.isAlive() == false) {
                    notificationThread = new HandlerThread("OceanaSDK-NotificationThread");
                    notificationThread.start();
                }
                // getLooper blocks until the thread has prepared its looper, so the thread must be
                // started first, as done just above.
                this.clientProvider = new Client(this.configHandler.getClientConfig(), this.application, this.clientHandler, notificationThread.getLooper());
                // The media engine comes from the client, so the client must exist before the
                // video and audio handlers that need it.
                this.mediaEngineProvider = this.clientProvider.getMediaEngine();
                this.videoHandler = new VideoHandler(mediaEngineProvider);
                this.audioHandler = new AudioHandler(mediaEngineProvider, audioDeviceSwitchHelper, audioDeviceChangeListener);
                this.callHandler = new CallHandler();

                Client.setLogLevel(Client.LogLevel.DEBUG);

                this.mLogger.info("Jaltatia Client Services Version: " + Client.getVersion());

                // User creation completes in a callback, so start returns before a user exists and
                // an immediate dial will be refused.
                this.createUser();
            } else {
                this.mLogger.warning("CP: cannot start provider - application is not available");
            }
        } catch (Exception e) {
            this.mLogger.severe("CP: cannot start provider: " + e.getMessage());
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * callHandler, configHandler and clientHandler are not cleared, so call queries after stop
     * still answer from the last CallHandler.
     */
    @Override
    public void stop() {
        this.mLogger.finer("entering stop");

        if (this.audioHandler != null) {
            this.audioHandler.shutdown();
            this.audioHandler = null;
        }

        if (this.videoHandler != null) {
            this.videoHandler.shutdown();
            this.videoHandler = null;
        }

        if (this.userProvider != null) {
            CallService callService = this.userProvider.getCallService();
            if (callService != null) {
                // Removes the same CallServiceHandler instance that createUser added.
                callService.removeListener(this.callServiceHandler);
            }

            this.userProvider.stop();
            this.userProvider = null;
            this.mLogger.finer("stopped user");
        }

        if (this.clientProvider != null) {
            // The latch is closed before shutdown begins, so a start issued during shutdown waits
            // for clientShutdownComplete.
            closeClientShutdownLock();
            this.clientProvider.shutdown(true);
            this.clientProvider = null;
            this.mLogger.finer("shutdown client");
        }

        this.mediaEngineProvider = null;
    }

    private void createUser() {
        this.mLogger.finer("CP: entering createUser");
        if (this.clientProvider != null) {

            this.clientProvider.createUser(this.configHandler.getAnonymousUserConfig(), (new CreateUserCompletionHandler() {
                public void onSuccess(User user) {
                    mLogger.fine("CP: user created successfully");

                    // userProvider is only set in this callback; until it runs, dial logs that no
                    // user is available.
                    userProvider = user;
                    // The client handler receives the user's registration events in addition to
                    // the client events it was built for.
                    userProvider.addRegistrationListener(clientHandler);

                    CallService callService = userProvider.getCallService();
                    if (callService != null) {
                        mLogger.fine("CP: CallService is ready to use");
                        // A new CallServiceHandler is created per user; if the call service is
                        // null, no listener is added and callServiceHandler keeps its earlier
                        // value.
                        callServiceHandler = new CallServiceHandler();
                        callService.addListener(callServiceHandler);
                    }
                    // The user is started only after the listeners above are attached.
                    userProvider.start();
                }

                // On failure only a log entry is made; userProvider stays null, so dial refuses
                // every call.
                public void onError(UserCreatedException exc) {
                    mLogger.severe("CP: error creating user - reason: " + exc.getFailureReason());
                }
            }));
        } else {
            this.mLogger.warning("CP: user not created, client is not available");
        }
    }

    @Override
    public VideoDeviceInterface getVideoDeviceHandler() {
        // Null before the first start; after stop it is also null because stop clears
        // videoHandler.
        return this.videoHandler;
    }

    @Override
    public void makeAudioOnlyCall(final String destination, final String serviceName, final String username) {
        this.mLogger.finer("entering makeAudioOnlyCall [destination: " + destination + ", contextId: " + serviceName + "]");

        // an audio-only call is started without any video
        dial(VideoMode.NONE, serviceName, destination, username);
    }

    @Override
    public void makeCall(final String destination, final String serviceName, final String username) {
        this.mLogger.finer("entering makeCall [destination: " + destination + ", contextId: " + serviceName + "]");
        // The video mode is decided from the current call and camera state before dialing.
        final VideoMode videoMode = getStartingVideoMode();
        dial(videoMode, serviceName, destination, username);
    }

    /**
     * The checks run in order and the first match wins. With video enabled, video not muted and no
     * camera, the first two fail and the third gives RECEIVE_ONLY; with no handlers at all the
     * result stays SEND_RECEIVE.
     */
    private VideoMode getStartingVideoMode() {

        // if video is not enabled then start the call with video inactive
        VideoMode videoMode = VideoMode.SEND_RECEIVE;

        if (callHandler != null && !callHandler.isVideoEnabled()) {
            videoMode = VideoMode.INACTIVE;
        } else if (callHandler != null && callHandler.isVideoMuted()) {
            // if video is already muted then start receive-only so the camera is not started
            videoMode = VideoMode.RECEIVE_ONLY;
        } else if (videoHandler != null && !videoHandler.hasCamera()) {
            // if there is no camera on the device then only receive remote video
            videoMode = VideoMode.RECEIVE_ONLY;
        }

        return videoMode;
    }

    /**
     * The service name comes before the number here, while the public callers take destination
     * first; both callers pass them in this order.
     */
    private void dial(VideoMode videoMode, String serviceName, final String number, final String username) {
        if (this.userProvider != null) {

            // check if we have an existing call already started
            if (callHandler != null && callHandler.isCallActive()) {
                mLogger.warning("CP: call is already in-progress");
                return;
            }

            // With useSSL true, port 443 and no path given, the URL ends in
            // :443/csa/resources/tenants/default.
            String url = aawgProtocol + "://" + aawgAddress + ":" + aawgPort + "/" + aawgUrlPath;
            mLogger.info("CP: Making AAWG call via url: " + url);
            CallCreationInfo info = new CallCreationInfo(url, username, serviceName, number);
            CallService callService = this.userProvider.getCallService();
            // The call is only created when the call service exists and reports VoIP calling as
            // allowed.
            if (callService != null && callService.getVoIPCallingCapability().isAllowed()) {
                Call call = callService.createCall(info);
                call.setRemoteAddress(number);
                // Every call gets the same CallHandler as listener, and its state answers all the
                // query methods below.
                call.addListener(this.callHandler);

                mLogger.fine("CP: starting outgoing call");
                mLogger.fine("CP: video mode is " + videoMode);

                // The video mode is set before start; if changing it is not allowed, the step is
                // skipped without a log.
                if (videoMode != VideoMode.NONE) {
                    if (call.getUpdateVideoModeCapability().isAllowed()) {
                        call.setVideoMode(videoMode, new DefaultCompletionHandler("VIDEO_MODE: " + videoMode));
                    }
                }

                call.start();

                // The audio mode is switched to IN_COMMUNICATION after starting the call, and
                // endCall switches it back to NORMAL.
                if (mediaEngineProvider != null) {
                    mediaEngineProvider.getAudioInterface().setMode(AudioMode.IN_COMMUNICATION);
                    mLogger.fine("CP: Setting MediaEngine mode to IN_COMMUNICATION");
                }
            } else {
                this.mLogger.warning("CP: VoIP capability not available - cannot start call");
            }
        } else {
            this.mLogger.warning("CP: user is not available - cannot make call");
        }
    }

    @Override
    public InteractionState getInteractionState() {

        // Null when there is no call handler or it has no call state; otherwise a new parser maps
        // the SDK state.
        InteractionState interactionState = null;
        if (this.callHandler != null) {
            CallState cs = this.callHandler.getCallState();
            if (cs != null) {
                CallStateParser parser = new CallStateParser();
                interactionState = parser.parse(cs);
            }
        }

        return interactionState;
    }

    @Override
    public long getCallTimeElapsed() {
        if (this.callHandler != null) {
            return this.callHandler.getCallDuration();
        }

        // Zero stands for no call handler.
        return 0;
    }

    @Override
    public boolean isMuted() {
        if (this.callHandler != null) {
            return this.callHandler.isAudioMuted();
        }
        return false;
    }

    @Override
    public void muteAudio(boolean isMuted, CompletionHandler completionHandler) {
        if (this.callHandler != null) {
            this.callHandler.mute(isMuted, completionHandler);
        }
    }

    @Override
    public void sendDTMF(DTMFTone dtmfTone) {
        // A null tone is ignored.
        if (this.callHandler != null && dtmfTone != null) {
            this.callHandler.sendDTMF(dtmfTone);
        }
    }

    @Override
    public void endCall() {
        this.mLogger.finer("entering endCall");

        if (this.callHandler != null) {
            this.callHandler.end();
        }

        // The audio mode is reset to NORMAL even when no call was active or no call handler
        // exists.
        if (mediaEngineProvider != null) {
            mediaEngineProvider.getAudioInterface().setMode(AudioMode.NORMAL);
            mLogger.fine("CP: Setting MediaEngine mode to NORMAL");
        }
    }

    @Override
    public void muteVideo(boolean isMuted, CompletionHandler completionHandler) {
        if (this.callHandler != null) {
            this.callHandler.muteVideo(isMuted, completionHandler);
        }
    }

    @Override
    public boolean isVideoMuted() {
        if (this.callHandler != null) {
            return this.callHandler.isVideoMuted();
        }

        return false;
    }

    @Override
    public boolean isVideoEnabled() {
        if (this.callHandler != null) {
            return this.callHandler.isVideoEnabled();
        }

        return false;
    }

    @Override
    public void readAudioDetails(final AudioDetailsCallback callback) {
        if (this.callHandler != null) {
            this.callHandler.readAudioDetails(callback);
        }
    }

    @Override
    public void readVideoDetails(final VideoDetailsCallback callback) {
        if (this.callHandler != null) {
            this.callHandler.readVideoDetails(callback);
        }
    }

    @Override
    public void enableVideo(boolean enabled, CompletionHandler completionHandler) {
        if (callHandler != null) {
            callHandler.enableVideo(enabled, completionHandler);
        } else {
            // Unlike the other delegating methods, a missing call handler is logged here as
            // severe.
            mLogger.severe("Unable to enable or disable video - no call handler!");
        }
    }

    /**
     * Public so code outside this class can close the latch. Repeat calls keep the existing latch,
     * so one countDown in clientShutdownComplete releases it.
     */
    public void closeClientShutdownLock() {
        if (this.clientShutdownLock == null) {
            this.clientShutdownLock = new CountDownLatch(1);
        }
    }

    /**
     * quitSafely lets messages already due run before the thread ends. The countDown releases a
     * start waiting in await, and clearing the field lets the next stop create a fresh latch.
     */
    public void clientShutdownComplete() {
        notificationThread.quitSafely();
        notificationThread = null;

        if (this.clientShutdownLock != null) {
            this.clientShutdownLock.countDown();
            this.clientShutdownLock = null;
        }
    }

    @Override
    public Map<String, VideoResolution> getSupportedCameraCaptureResolutions() {
        // Static on VideoHandler, so it answers even before start.
        return VideoHandler.getSupportedCameraCaptureResolutions();
    }

    @Override
    public String getRemoteAddress() {
        String address = null;

        if (this.callHandler != null) {
            address = callHandler.getRemoteAddress();
        }

        return address;
    }

    @Override
    public String getRemoteDisplayName() {
        String displayName = null;

        if (this.callHandler != null) {
            displayName = callHandler.getRemoteDisplayName();
        }

        return displayName;
    }

    @Override
    public String getRemoteNumber() {
        String number = null;

        if (this.callHandler != null) {
            number = callHandler.getRemoteNumber();
        }

        return number;
    }

    @Override
    public boolean isServiceAvailable() {
        if (this.callHandler != null) {
            return callHandler.isServiceAvailable();
        }
        return false;
    }

    @Override
    public boolean isHeldRemotely() {

        if (this.callHandler != null) {
            return callHandler.isHeldRemotely();
        }

        return false;
    }

    @Override
    public boolean isHeld() {

        if (this.callHandler != null) {
            return callHandler.isHeld();
        }

        return false;
    }

    @Override
    public void hold(CompletionHandler completionHandler) {
        if (this.callHandler != null) {
            this.callHandler.hold(completionHandler);
        }
    }

    @Override
    public void unhold(CompletionHandler completionHandler) {
        if (this.callHandler != null) {
            this.callHandler.unhold(completionHandler);
        }
    }

    @Override
    public void muteSpeaker(boolean mute, CompletionHandler completionHandler) {
        if (this.callHandler != null) {
            this.callHandler.muteSpeaker(mute, completionHandler);
        }
    }

    @Override
    public boolean isSpeakerMuted() {
        if (this.callHandler != null) {
            return this.callHandler.isSpeakerMuted();
        }

        return false;
    }

    @Override
    public void setVideoMode(com.jaltatia.callprovider.enums.VideoMode videoMode, CompletionHandler completionHandler) {
        // The provider-level enum is passed to the call handler as is; getVideoMode maps the SDK
        // enum back by name.
        if (callHandler != null) {
            callHandler.setVideoMode(videoMode, completionHandler);
        }
    }

    @Override
    public com.jaltatia.callprovider.enums.VideoMode getVideoMode() {

        if (callHandler != null) {
            // The SDK mode is mapped by constant name; null stays null.
            return mapVideoMode(callHandler.getVideoMode());
        }
        return null;
    }

    @Override
    public List<VideoChannel> getVideoChannels() {
        if (callHandler != null) {
            // Null rather than an empty list when there is no call handler.
            return callHandler.getVideoChannels();
        }
        return null;
    }

    @Override
    public boolean isVideoActive() {
        if (callHandler != null) {
            return callHandler.isVideoActive();
        }
        return false;
    }

    @Override
    public com.jaltatia.clientservices.call.CallType getCallType() {
        if (callHandler != null) {
            // Returns the SDK's call type, which is a different enum from the CallType passed to
            // the constructor.
            return callHandler.getCallType();
        }
        return null;
    }

    /**
     * The mapping is by constant name, so both VideoMode enums must declare the same names. A name
     * missing from the provider enum makes valueOf throw IllegalArgumentException. A null type
     * (no call) gives null.
     */
    private static com.jaltatia.callprovider.enums.VideoMode mapVideoMode(VideoMode type) {

        return type != null ? com.jaltatia.callprovider.enums.VideoMode.valueOf(type.name()) : null;
    }
}

package com.jaltatia.ocs.Services.Work.Interactions;

import android.os.Handler;
import android.util.Log;

import com.jaltatia.callprovider.base.logger.Logger;
import com.jaltatia.callprovider.calls.CallProvider;
import com.jaltatia.callprovider.cp.handlers.CPAudioDeviceType;
import com.jaltatia.callprovider.cp.handlers.CompletionHandler;
import com.jaltatia.callprovider.cp.handlers.OnAudioDeviceChangeListener;
import com.jaltatia.callprovider.enums.CPAudioDeviceError;
import com.jaltatia.callprovider.notifications.ConnectionNotification;
import com.jaltatia.callprovider.notifications.InteractionNotification;
import com.jaltatia.callprovider.notifications.MediaNotification;
import com.jaltatia.callprovider.statistics.AudioDetails;
import com.jaltatia.callprovider.statistics.VideoDetails;
import com.jaltatia.clientservices.call.CallType;
import com.jaltatia.ocs.Base.DTO.ConfigDTO;
import com.jaltatia.ocs.Exceptions.AuthorizationTokenException;
import com.jaltatia.ocs.Providers.AMC.AmcProvider;
import com.jaltatia.ocs.Providers.AMC.Responses.SessionResponse;
import com.jaltatia.ocs.Providers.ProviderFactory;
import com.jaltatia.ocs.Services.Device.Video.Enums.CallQuality;
import com.jaltatia.ocs.Services.Statistics.Callbacks.AudioDetailsCallback;
import com.jaltatia.ocs.Services.Statistics.Callbacks.VideoDetailsCallback;
import com.jaltatia.ocs.Services.Work.Enums.AudioDeviceError;
import com.jaltatia.ocs.Services.Work.Enums.AudioDeviceType;
import com.jaltatia.ocs.Services.Work.Enums.DTMFTone;
import com.jaltatia.ocs.Services.Work.Enums.InteractionError;
import com.jaltatia.ocs.Services.Work.Enums.InteractionState;
import com.jaltatia.ocs.Services.Work.Enums.InteractionType;
import com.jaltatia.ocs.Services.Work.Enums.PlatformType;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.AudioInteractionListener;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.ConnectionListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Abstract base class for all types of interactions.
 */
public abstract class AbstractInteraction implements Interaction, OnAudioDeviceChangeListener
{
    /**
     * Everything the interaction does goes through callProvider. The auth token is kept in the
     * process-wide ConfigDTO singleton, not in this instance.
     */
    private static final String TAG = AbstractInteraction.class.getSimpleName();
    private static final Logger mLogger = Logger.getLogger(TAG);

    private PlatformType platformType;

    private String destination = "";
    private String context = "";

    private Set<ConnectionListener> connectionListeners;
    private com.jaltatia.ocs.Services.Work.Interactions.Listeners.OnAudioDeviceChangeListener audioDeviceChangeListener;

    private InteractionState state;

    private AmcProvider amcProvider;

    private SessionResponse response;

    private CallProvider callProvider;

    private long poorQualityStartTime = -1;

    /** Whether this interaction was let place its call; until then the provider's call is another's. */
    boolean hasCall;

    /**
     * Constructor
     *
     * @param interactionType The interaction type to be made.
     * @param audioDeviceSwitchHelper The helper passed to the call provider for audio device switching.
     * @param callback The callback for observing audio device changes.
     */
    public AbstractInteraction(final InteractionType interactionType, final AudioDeviceSwitchHelper audioDeviceSwitchHelper, final com.jaltatia.ocs.Services.Work.Interactions.Listeners.OnAudioDeviceChangeListener callback)
    {
        // The audio-device listener is attached before start(), so the provider has it from its
        // first run. A null callback is allowed; device events are then dropped.
        this.audioDeviceChangeListener = callback;
        this.amcProvider = ProviderFactory.getAmcProvider();
        this.callProvider = ProviderFactory.getCallProvider(interactionType,audioDeviceSwitchHelper);
        this.callProvider.setAudioDeviceChangeListener(this);
        // Registered before the provider starts, so its first connection notifications are heard.
        EventBus.getDefault().register(this);
        // The provider is shared: while another interaction is active it keeps that one's call.
        if (InteractionCache.getInstance().isEmpty()) {
            this.callProvider.start();
        }
        // A HashSet, so registering the same listener twice still gives one callback per event.
        this.connectionListeners = new HashSet<ConnectionListener>();
        // IDLE is the fallback state only. getInteractionState prefers whatever the provider
        // reports.
        this.state = InteractionState.IDLE;
        // OCEANA is the default, so createSessionRunnable goes through an AMC session unless
        // setPlatformType chose another platform first.
        this.platformType = PlatformType.OCEANA;
    }

    /**
     * @return The Authorization Token that was set for this interaction.
     */
    public String getAuthorizationToken() {
        // The token is shared by every interaction. Setting it on one instance changes it for all
        // of them.
        return ConfigDTO.getInstance().getAuthToken();
    }

    /**
     * Sets the Authorization Token for this interaction.
     * @param authToken The Authorization Token.
     */
    @Override
    public void setAuthorizationToken(String authToken) {
        ConfigDTO.getInstance().setAuthToken(authToken);
    }

    /**
     * Sets the destination address for calls to be routed to.
     * @param destination The destination address.
     */
    public void setDestinationAddress(final String destination) {
        this.destination = destination;
    }

    /**
     * Gets the destination address / phone number to route calls to.
     * @return The phone number.
     */
    public String getDestinationAddress() {
        return destination;
    }

    /**
     * Sets the caller's context data.
     * @param context The caller's CONTEXT.
     */
    @Override
    public void setContext(String context) {
        this.context = context;
    }

    /**
     * Gets the caller's context data.
     * @return The context data.
     */
    @Override
    public String getContext() {
        return this.context;
    }

    /**
     * @return The platform type of the interaction.
     */
    @Override
    public PlatformType getPlatformType() {
        return platformType;
    }

    /**
     * Sets the platform type of the interaction.
     * @param platformType The platform type.
     */
    @Override
    public void setPlatformType(PlatformType platformType) {
        mLogger.finer("setting platformType [" + platformType + "]");
        this.platformType = platformType;
    }

    /**
     * Ends an interaction and terminates the call.
     */
    @Override
    public void end() {
        mLogger.finer("entering end");
        // The provider stays started after this. Only discard() stops it.
        callProvider.endCall();
        finishInteraction();
    }

    /**
     * Discards an interaction so that no more events are notified to listeners.
     */
    @Override
    public void discard() {
        mLogger.finer("entering discard");
        // Running finishInteraction first stops the quality timer, so no further tick reads
        // statistics from the provider stopped below.
        finishInteraction();
        callProvider.stop();
        ProviderFactory.removeCallProvider();
        ProviderFactory.removeAmcProvider();
    }

    /**
     * @return The current state of an interaction.
     */
    @Override
    public InteractionState getInteractionState(){
        mLogger.finer("entering getInteractionState");
        // The provider's state wins once this interaction has its call. The locally set state is
        // returned before that, and while the provider reports null.
        final InteractionState newState = getMappedInteractionState();
        return hasCall && newState != null ? newState : state;
    }

    private InteractionState getMappedInteractionState() {
        final com.jaltatia.callprovider.enums.InteractionState interactionState = callProvider.getInteractionState();
        // Mapping is by constant name. A provider state with no OCS constant of the same name
        // makes valueOf throw IllegalArgumentException. The same rule applies to DTMF tones,
        // errors and audio device errors below.
        return interactionState != null ? InteractionState.valueOf(callProvider.getInteractionState().name()) : null;
    }

    /**
     * Sets the state of the interaction.
     * @param state The new state.
     */
    protected void setInteractionState(final InteractionState state){
        this.state = state;
    }

    /**
     * Finishes the interaction and releases resources.
     */
    protected void finishInteraction() {
        InteractionCache.getInstance().finishInteraction(this);
        stopCallQualityTimer();
    }

    /**
     * @return The elapsed call time reported by the call provider.
     */
    @Override
    public long getInteractionTimeElapsed() {
        return callProvider.getCallTimeElapsed();
    }

    /**
     * @return Whether or not outgoing audio is muted.
     */
    public boolean isAudioMuted() {
        mLogger.finer("entering isAudioMuted");
        return callProvider.isMuted();
    }

    /**
     * Mutes the audio.
     * @param isMuted The flag indicating whether to mute the audio.
     */
    public void muteAudio(final boolean isMuted) {
        mLogger.finer("entering muteAudio [" + isMuted + "]");
        // Asynchronous. A failure is only logged and the caller is not told; isAudioMuted reports
        // the provider's current value.
        callProvider.muteAudio(isMuted, new CompletionHandler() {
            @Override
            public void onSuccess() {
                mLogger.info("muteAudio success");
            }

            @Override
            public void onError(Exception e) {
                mLogger.warning("muteAudio error: " + e.getMessage());
            }
        });
    }

    /**
     * @return Whether or not outgoing video is muted.
     */
    public boolean isVideoMuted() {
        mLogger.finer("entering isVideoMuted");
        return callProvider.isVideoMuted();
    }

    /**
     * Mutes the video.
     * @param isMuted The flag indicating whether to mute the video.
     */
    public void muteVideo(final boolean isMuted) {
        mLogger.finer("entering muteVideo [" + isMuted + "]");
        callProvider.muteVideo(isMuted, new CompletionHandler() {
            @Override
            public void onSuccess() {
                mLogger.info("muteVideo success");
            }

            @Override
            public void onError(Exception e) {
                mLogger.warning("muteVideo error: " + e.getMessage());
            }
        });
    }

    /**
     * @return Whether or not video is currently enabled.
     */
    public boolean isVideoEnabled() {
        mLogger.finer("entering isVideoEnabled");
        return callProvider.isVideoEnabled();
    }

    /**
     * Enables or disables video.
     * @param enable The flag that determines whether to enable or disable video.
     */
    public void enableVideo(final boolean enable) {
        mLogger.finer("entering enableVideo [" + enable + "]");
        callProvider.enableVideo(enable, new CompletionHandler() {
            @Override
            public void onSuccess() {
                mLogger.info("enable success");
            }

            @Override
            public void onError(Exception e) {
                mLogger.info("enable failure");
            }
        });
    }

    private void enableVideoForQualityChange(final boolean enable, final CallQuality callQuality) {
        mLogger.finer("entering enableVideoForQualityChange [" + enable + "]");
        // Only a confirmed disable emits VIDEO_DISABLED_BELOW_THRESHOLD. Enabling, or a failed
        // request, sends no event.
        callProvider.enableVideo(enable, new CompletionHandler() {
            @Override
            public void onSuccess() {
                mLogger.info("enableVideoForQualityChange success");
                if (!enable) {
                    sendCallQualityEvent(new CallQualityNotification(CallQualityNotification.Event.VIDEO_DISABLED_BELOW_THRESHOLD, callQuality));
                }
            }

            @Override
            public void onError(Exception e) {
                mLogger.info("enableVideoForQualityChange failure");
            }
        });
    }

    /**
     * Sends a DTMF code to the interaction.
     * @param dtmfTone The code to send.
     */
    @Override
    public void sendDtmf(final DTMFTone dtmfTone) {
        mLogger.finer("entering sendDtmf");
        callProvider.sendDTMF(mapDtmfTone(dtmfTone));
    }

    private com.jaltatia.callprovider.enums.DTMFTone mapDtmfTone(DTMFTone dtmfTone) {
        return com.jaltatia.callprovider.enums.DTMFTone.valueOf(dtmfTone.name());
    }

    /**
     * Verifies that an Authorization Token has been provided.
     * @throws AuthorizationTokenException
     */
    protected void verifyAuthorizationToken() throws AuthorizationTokenException
    {
        // Null and empty tokens are rejected. A token made only of whitespace passes.
        if (ConfigDTO.getInstance().getAuthToken() == null || ConfigDTO.getInstance().getAuthToken().isEmpty()) {
            throw new AuthorizationTokenException("Invalid Authorization Token provided! Cannot start interaction.");
        }
    }

    /**
     * Only one interaction may be active at a time. If the cache already holds one, this fails at
     * once on the caller's thread with IN_PROGRESS, and this instance is not added to the cache.
     */
    protected <T extends AudioInteractionListener> void createSessionRunnable(final InteractionType interactionType, final Set<T> listeners) {
        InteractionCache interactionCache = InteractionCache.getInstance();
        if (!interactionCache.isEmpty()) {
            mLogger.warning("Unable to start interaction as there is already another active interaction.");
            setInteractionState(InteractionState.FAILED);
            for (T listener : listeners) {
                listener.onInteractionFailed(InteractionError.IN_PROGRESS);
            }
            return;
        }

        // The instance is added before the worker thread starts, so a second request made while
        // the session is being created is refused.
        interactionCache.addInteraction(this);
        hasCall = true;

        //create a new session on Amc first and then make a call after successful connect
        Thread createSessionThread = new Thread(new Runnable() {

            // Runs on a new thread. onInteractionInitiating and the SERVER_ERROR failure reach
            // listeners on that thread, not the main thread.
            public void run() {
                mLogger.finer("entering createSessionRunnable");

                mLogger.fine("firing onInteractionInitiating");
                for (T listener : listeners) {
                    listener.onInteractionInitiating();
                }

                if (platformType == PlatformType.OCEANA) {
                    // The result is stored in the field because makeCall and endInteraction read
                    // it later.
                    response = amcProvider.createSession(interactionType);
                    if (response != null) {
                        String destination = getDestinationAddress();
                        // A non-empty destination replaces the AMC route point. The default empty
                        // string keeps the route point from the server.
                        if (destination != null && destination.length() > 0) {
                            mLogger.fine("Overriding default destination with provided destination");
                            response.setAmcRoutepoint(destination);
                        }
                        mLogger.fine("attempting to make call over Jaltatia Oceana");
                        // INITIATING is set before makeCall, so a state query during call setup no
                        // longer returns IDLE.
                        setInteractionState(InteractionState.INITIATING);
                        makeCall(interactionType);
                    } else {
                        setInteractionState(InteractionState.FAILED);
                        mLogger.finer("AMC create session response was null");
                        mLogger.fine("firing onInteractionFailed");
                        // finishInteraction removes this instance from the cache, so a later
                        // interaction can start.
                        finishInteraction();
                        for (T listener : listeners) {
                            listener.onInteractionFailed(InteractionError.SERVER_ERROR);
                        }
                    }
                } else { // ELITE
                    try {
                        // The Elite path creates no AMC session and waits 100 ms first. An
                        // interruption is only printed, and the call goes ahead anyway.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    setInteractionState(InteractionState.INITIATING);
                    makeCallElite(interactionType);
                }
            }
        });
        createSessionThread.start();

        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one. Until this line runs, mTimerHandler is null, and
        // stopCallQualityTimer's catch absorbs the resulting exception.
        mTimerHandler = new Handler();
        // The first quality check runs immediately on this thread. Later checks come every
        // QUALITY_MONITOR_INTERVAL_MILLISECONDS.
        startCallQualityTimer();
    }

    /**
     * Makes a call based on the interaction type.
     *
     * @param interactionType The type of interaction.
     */
    void makeCall(final InteractionType interactionType) {
        // The token is read at dial time, so a token set after createSessionRunnable still
        // applies.
        final String token = ConfigDTO.getInstance().getAuthToken();

        if (InteractionType.AUDIO_ONLY.equals(interactionType)) {
            // The context is the work request id followed by a fixed suffix; id "123" gives
            // "123,WV,N". Non-audio types use "VI" in place of "WV".
            String context = "{WRID},WV,N".replace("{WRID}", response.getWorkRequestId());
            callProvider.makeAudioOnlyCall(response.getAmcRoutepoint(), context, token);
        } else {
            String context = "{WRID},VI,N".replace("{WRID}", response.getWorkRequestId());
            callProvider.makeCall(response.getAmcRoutepoint(), context, token);
        }
    }

    /**
     * Makes a call based on the interaction type.
     *
     * @param interactionType The type of interaction.
     */
    void makeCallElite(final InteractionType interactionType) {
        final String token = ConfigDTO.getInstance().getAuthToken();

        // The destination and context set by the caller are passed through unchanged. The response
        // stays null on this path.
        if (InteractionType.AUDIO_ONLY.equals(interactionType)) {
            callProvider.makeAudioOnlyCall(this.getDestinationAddress(), this.getContext(), token);
        } else {
            callProvider.makeCall(this.getDestinationAddress(), this.getContext(), token);
        }
    }

    @Override
    public boolean isHeld() {
        return callProvider.isHeld();
    }

    @Override
    public boolean isHeldRemotely() {
        return callProvider.isHeldRemotely();
    }

    @Override
    public void hold() {
        callProvider.hold(new CompletionHandler() {
            @Override
            public void onSuccess() {
                mLogger.info("hold success");
            }

            @Override
            public void onError(Exception exception) {
                mLogger.info("hold failure");
            }
        });
    }

    @Override
    public void unhold() {
        callProvider.unhold(new CompletionHandler() {
            @Override
            public void onSuccess() {
                mLogger.info("unhold success");
            }

            @Override
            public void onError(Exception exception) {
                mLogger.info("unhold failure");
            }
        });
    }

    /**
     * Ends the interaction and releases resources.
     * @param listeners The listeners.
     * @param <T> An AudioInteractionListener.
     */
    <T extends AudioInteractionListener> void endInteraction(final Set<T> listeners) {
        // Deletion runs on its own thread, so ENDED and onInteractionEnded never wait for it or
        // depend on its result.
        Thread deleteSessionThread = new Thread(new Runnable() {
            public void run() {
                // Only an OCEANA interaction whose createSession succeeded has an AMC session to
                // delete.
                if (response != null) {
                    amcProvider.deleteSession(response.getWorkRequestId());
                }
            }
        });
        deleteSessionThread.start();

        mLogger.fine("firing onInteractionEnded");
        setInteractionState(InteractionState.ENDED);
        finishInteraction();
        for (T listener : listeners) {
            listener.onInteractionEnded();
        }
    }

    /**
     * Turns a call provider's interaction notification into listener calls; ENDED ends the
     * interaction and FAILED fails it.
     * @return Whether the notification ended or failed the interaction.
     */
    <T extends AudioInteractionListener> boolean fireInteractionNotification(final InteractionNotification notification, final Set<T> listeners) {
        mLogger.fine("interaction notification " + notification.getEvent());
        switch (notification.getEvent()) {
            case REMOTE_ALERTING:
                for (T listener : listeners) {
                    listener.onInteractionRemoteAlerting();
                }
                break;
            case QUEUED:
                for (T listener : listeners) {
                    listener.onInteractionQueued();
                }
                break;
            case ACTIVE:
                for (T listener : listeners) {
                    listener.onInteractionActive();
                }
                break;
            case HELD:
                for (T listener : listeners) {
                    listener.onInteractionHeld();
                }
                break;
            case UNHELD:
                for (T listener : listeners) {
                    listener.onInteractionUnheld();
                }
                break;
            case HELD_REMOTELY:
                for (T listener : listeners) {
                    listener.onInteractionHeldRemotely();
                }
                break;
            case UNHELD_REMOTELY:
                for (T listener : listeners) {
                    listener.onInteractionUnheldRemotely();
                }
                break;
            case ENDED:
                endInteraction(listeners);
                return true;
            case FAILED:
                setInteractionState(InteractionState.FAILED);
                finishInteraction();
                final InteractionError error = notification.getError() != null ? mapInteractionError(notification.getError()) : InteractionError.FAILED;
                for (T listener : listeners) {
                    listener.onInteractionFailed(error);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Turns a call provider's audio media notification into listener calls.
     */
    <T extends AudioInteractionListener> void fireMediaNotification(final MediaNotification notification, final Set<T> listeners) {
        switch (notification.getEvent()) {
            case AUDIO_MUTE_STATE_CHANGE:
                for (T listener : listeners) {
                    listener.onInteractionAudioMuteStatusChanged(notification.isMediaStateChanged());
                }
                break;
            case SPEAKER_MUTE_STATE_CHANGE:
                for (T listener : listeners) {
                    listener.onInteractionSpeakerMuteStatusChanged(notification.isMediaStateChanged());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Registers a connection listener.
     * @param connectionListener The connection listener to register.
     */
    @Override
    public void registerConnectionListener(final ConnectionListener connectionListener) {
        mLogger.finer("entering registerConnectionListener");
        connectionListeners.add(connectionListener);
    }

    /**
     * Unregisters a connection listener.
     * @param connectionListener The connection listener to unregister.
     */
    @Override
    public void unregisterConnectionListener(final ConnectionListener connectionListener) {
        mLogger.finer("entering unregisterConnectionListener");
        connectionListeners.remove(connectionListener);
    }

    /**
     * Gets the mapped AudioDetails
     * @param ocsAudioDetailsCallback The callback
     */
    public void readAudioDetails(final AudioDetailsCallback ocsAudioDetailsCallback) {
        mLogger.fine("Requesting call audio details");
        callProvider.readAudioDetails(new com.jaltatia.callprovider.statistics.callbacks.AudioDetailsCallback() {
            @Override
            public void readComplete(AudioDetails callProviderAudioDetails) {
                ocsAudioDetailsCallback.readComplete(new com.jaltatia.ocs.Services.Statistics.AudioDetails(callProviderAudioDetails));
            }
        });
    }

    /**
     * Gets the mapped VideoDetails
     * @param ocsVideoDetailsCallback The callback
     */
    public void readVideoDetails(final VideoDetailsCallback ocsVideoDetailsCallback) {
        mLogger.fine("Requesting call video details");
        callProvider.readVideoDetails(new com.jaltatia.callprovider.statistics.callbacks.VideoDetailsCallback() {
            @Override
            public void readComplete(VideoDetails callProviderVideoDetails) {
                ocsVideoDetailsCallback.readComplete(new com.jaltatia.ocs.Services.Statistics.VideoDetails(callProviderVideoDetails));
            }
        });
    }

    /**
     * Handles the connection notifications from the call provider.
     * @param connectionNotification The connection notification.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void handleConnectionNotifications(final ConnectionNotification connectionNotification) {
        // MAIN_ORDERED delivers events on the main thread, queued in posting order. Do not
        // register or unregister a listener from inside these callbacks; the set is being
        // iterated, and HashSet's iterator fails fast with ConcurrentModificationException.
        switch (connectionNotification.getEvent()) {
            case CONNECTING:
                mLogger.fine("firing onInteractionServiceConnecting");
                for (ConnectionListener connectionListener : connectionListeners) {
                    connectionListener.onInteractionServiceConnecting();
                }
                break;
            case CONNECTED:
                mLogger.fine("firing onInteractionServiceConnected");
                for (ConnectionListener connectionListener : connectionListeners) {
                    connectionListener.onInteractionServiceConnected();
                }
                break;
            case DISCONNECTED_WITH_ERROR:
                mLogger.fine("firing onInteractionServiceDisconnectedWithError");
                for (ConnectionListener connectionListener : connectionListeners) {
                    connectionListener.onInteractionServiceDisconnected(mapInteractionError(connectionNotification.getError()));
                }
                break;
            default:
                mLogger.fine("Unknown connection notification received");
                break;
        }
    }

    /**
     * Maps the {@link com.jaltatia.callprovider.enums.InteractionError} to an {@link InteractionError}
     * @param error The error to map.
     * @return The resolved Interaction error.
     */
    protected InteractionError mapInteractionError(final com.jaltatia.callprovider.enums.InteractionError error) {
        return InteractionError.valueOf(error.name());
    }

    /**
     * Sets the flag that determines whether the user or application handles the audio device.
     * @param handle The flag to handle.
     */
    @Override
    public void setHandleAudioDeviceSwitch(boolean handle) {
        callProvider.setHandleAudioDeviceSwitch(handle);
    }

    /**
     * Gets the list of available audio devices.
     * @return The list of available audio devices.
     */
    @Override
    public List<AudioDeviceType> getAvailableAudioDevices() {
        // The provider's order is kept, one entry per device.
        final List<CPAudioDeviceType> cpAudioDeviceTypes = callProvider.getAvailableAudioDevices();
        final List<AudioDeviceType> audioDeviceTypes = new ArrayList<AudioDeviceType>();
        for (CPAudioDeviceType cpAudioDeviceType : cpAudioDeviceTypes) {
            audioDeviceTypes.add(AudioDeviceConverter.mapAudioDeviceType(cpAudioDeviceType));
        }
        return audioDeviceTypes;
    }

    /**
     * Sets the audio device to be used.
     * @param audioDeviceType The audio device type.
     */
    @Override
    public void setAudioDevice(AudioDeviceType audioDeviceType) {
        callProvider.setAudioDeviceType(AudioDeviceConverter.mapAudioDeviceTypeBack(audioDeviceType));
    }

    @Override
    public void onAudioDeviceListChanged(List<CPAudioDeviceType> list) {
        if (audioDeviceChangeListener != null) {
            audioDeviceChangeListener.onAudioDeviceListChanged(AudioDeviceConverter.mapAudioDeviceTypeList(list));
        }
    }

    @Override
    public void onAudioDeviceChanged(CPAudioDeviceType cpAudioDeviceType) {
        if (audioDeviceChangeListener != null) {
            audioDeviceChangeListener.onAudioDeviceChanged(AudioDeviceConverter.mapAudioDeviceType(cpAudioDeviceType));
        }
    }

    @Override
    public void onAudioDeviceError(CPAudioDeviceError cpAudioDeviceError) {
        if (audioDeviceChangeListener != null) {
            audioDeviceChangeListener.onAudioDeviceError(AudioDeviceError.valueOf(cpAudioDeviceError.name()));
        }
    }

    /**
     * @return The type of call being made.
     */
    @Override
    public CallType getCallType() {
        return callProvider.getCallType();
    }


    private Handler mTimerHandler;

    // Runnable to check the call quality.
    private Runnable mCallQualityChecker = new Runnable() {
        @Override
        public void run() {
            monitorCallQuality();
            mTimerHandler.postDelayed(mCallQualityChecker,
                    CallQualityCalculator.QUALITY_MONITOR_INTERVAL_MILLISECONDS);
        }
    };

    /**
     * Start the timer to check the call quality.
     */
    protected void startCallQualityTimer()
    {
        // Stopping first prevents a repeated start from running two chains of checks at once.
        stopCallQualityTimer();
        mLogger.finer("starting call quality timer");
        try
        {
            // Called directly rather than posted, so the first check happens now. Any exception it
            // throws is logged, not propagated.
            mCallQualityChecker.run();
        }
        catch (Exception e)
        {
            mLogger.finer("Exception in startCallQualityTimer " + e);
        }
    }

    protected void stopCallQualityTimer()
    {
        mLogger.finer("stopping call quality timer");
        try
        {
            // Only the pending post is removed. An audio-details read already requested can still
            // deliver a quality event afterwards.
            mTimerHandler.removeCallbacks(mCallQualityChecker);
        }
        catch (Exception e)
        {
            mLogger.finer("Exception in stopCallQualityTimer " + e);
        }
    }

    protected void monitorCallQuality() {
        // The read is asynchronous, so the quality event arrives after this method returns.
        readAudioDetails(new AudioDetailsCallback() {
            @Override
            public void readComplete(com.jaltatia.ocs.Services.Statistics.AudioDetails audioDetails) {
                CallQuality callQuality = CallQualityCalculator.getMOSFromTheAudioCallStats(audioDetails);
                // A CALL_QUALITY_CHANGE event goes out on every tick, even when the quality is
                // unchanged.
                sendCallQualityEvent(new CallQualityNotification(CallQualityNotification.Event.CALL_QUALITY_CHANGE, callQuality));
                Log.i(TAG,"quality " + callQuality);
            }
        });
    }

    protected abstract void sendCallQualityEvent(CallQualityNotification callQualityNotification);
}

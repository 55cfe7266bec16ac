package com.jaltatia.ocs.Services.Work.Interactions;

import com.jaltatia.callprovider.notifications.InteractionNotification;
import com.jaltatia.callprovider.notifications.MediaNotification;
import com.jaltatia.ocs.Exceptions.AuthorizationTokenException;
import com.jaltatia.ocs.Services.Statistics.AudioDetails;
import com.jaltatia.ocs.Services.Statistics.Callbacks.AudioDetailsCallback;
import com.jaltatia.ocs.Services.Statistics.Callbacks.VideoDetailsCallback;
import com.jaltatia.ocs.Services.Statistics.VideoDetails;
import com.jaltatia.ocs.Services.Work.Enums.InteractionType;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.OnAudioDeviceChangeListener;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.VideoInteractionListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashSet;
import java.util.Set;

/**
 * An interaction with audio and video. It hears the call provider's notifications on EventBus
 * from its creation until it ends, fails or is discarded.
 */
public class VideoInteraction extends AbstractInteraction {

    private final Set<VideoInteractionListener> listeners = new HashSet<VideoInteractionListener>();

    /**
     * @param audioDeviceSwitchHelper The app's choice of audio device, or null for the default.
     * @param callback The callback for observing audio device changes, or null.
     */
    public VideoInteraction(final AudioDeviceSwitchHelper audioDeviceSwitchHelper, final OnAudioDeviceChangeListener callback) {
        super(InteractionType.VIDEO, audioDeviceSwitchHelper, callback);
        EventBus.getDefault().register(this);
    }

    public void registerListener(final VideoInteractionListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(final VideoInteractionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts the interaction: creates its session and places its call with video.
     * @throws AuthorizationTokenException When no authorization token has been set.
     */
    public void start() throws AuthorizationTokenException {
        verifyAuthorizationToken();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        createSessionRunnable(InteractionType.VIDEO, listeners);
    }

    @Override
    public void discard() {
        super.discard();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void handleInteractionNotifications(final InteractionNotification interactionNotification) {
        if (fireInteractionNotification(interactionNotification, listeners)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void handleMediaNotifications(final MediaNotification mediaNotification) {
        switch (mediaNotification.getEvent()) {
            case VIDEO_MUTE_STATE_CHANGE:
                for (VideoInteractionListener listener : listeners) {
                    listener.onInteractionVideoMuteStatusChanged(mediaNotification.isMediaStateChanged());
                }
                break;
            case VIDEO_ENABLED_STATE_CHANGE:
                for (VideoInteractionListener listener : listeners) {
                    listener.onInteractionVideoEnabledStatusChanged(mediaNotification.isMediaStateChanged());
                }
                break;
            default:
                fireMediaNotification(mediaNotification, listeners);
                break;
        }
    }

    /**
     * The quality of a video call comes from its video and audio statistics together.
     */
    @Override
    protected void monitorCallQuality() {
        readVideoDetails(new VideoDetailsCallback() {
            @Override
            public void readComplete(final VideoDetails videoDetails) {
                readAudioDetails(new AudioDetailsCallback() {
                    @Override
                    public void readComplete(AudioDetails audioDetails) {
                        sendCallQualityEvent(new CallQualityNotification(CallQualityNotification.Event.CALL_QUALITY_CHANGE,
                                CallQualityCalculator.getMOSFromTheVideoCallStats(videoDetails, audioDetails)));
                    }
                });
            }
        });
    }

    @Override
    protected void sendCallQualityEvent(final CallQualityNotification callQualityNotification) {
        for (VideoInteractionListener listener : listeners) {
            listener.onInteractionCallQualityChanged(callQualityNotification);
        }
    }
}

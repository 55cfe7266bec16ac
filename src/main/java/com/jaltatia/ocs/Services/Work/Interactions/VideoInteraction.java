/*
 * Passes InteractionType.VIDEO to the audio constructor, so the session and call are created for
 * video. Each media notification first goes to video listeners for the two video events, and then
 * to the parent handler for everything else. Call quality comes from reading the video statistics,
 * then the audio statistics, and only then combining the two.
 */
package com.jaltatia.ocs.Services.Work.Interactions;

import com.jaltatia.callprovider.notifications.MediaNotification;
import com.jaltatia.ocs.Services.Statistics.AudioDetails;
import com.jaltatia.ocs.Services.Statistics.Callbacks.AudioDetailsCallback;
import com.jaltatia.ocs.Services.Statistics.Callbacks.VideoDetailsCallback;
import com.jaltatia.ocs.Services.Statistics.VideoDetails;
import com.jaltatia.ocs.Services.Work.Enums.InteractionType;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.AudioInteractionListener;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.OnAudioDeviceChangeListener;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.VideoInteractionListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * An interaction with audio and video: an audio interaction whose call is placed with video, and
 * whose video listeners also hear of video mute and enable changes.
 */
public class VideoInteraction extends AudioInteraction {

    /**
     * @param audioDeviceSwitchHelper The app's choice of audio device, or null for the default.
     * @param callback The callback for observing audio device changes, or null.
     */
    public VideoInteraction(final AudioDeviceSwitchHelper audioDeviceSwitchHelper, final OnAudioDeviceChangeListener callback) {
        super(InteractionType.VIDEO, audioDeviceSwitchHelper, callback);
    }

    /**
     * Calls the parent's handler itself at the end, so audio listeners still receive every media
     * notification.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void handleMediaNotifications(final MediaNotification mediaNotification) {
        // This one flag is the new mute or enabled value, depending on which event arrived.
        final boolean state = mediaNotification.isMediaStateChanged();
        for (AudioInteractionListener listener : listeners) {
            // Only VideoInteractionListener instances get video events, and nothing is sent before
            // the call is placed.
            if (hasCall && listener instanceof VideoInteractionListener) {
                if (mediaNotification.getEvent() == MediaNotification.Event.VIDEO_MUTE_STATE_CHANGE) {
                    ((VideoInteractionListener) listener).onInteractionVideoMuteStatusChanged(state);
                } else if (mediaNotification.getEvent() == MediaNotification.Event.VIDEO_ENABLED_STATE_CHANGE) {
                    ((VideoInteractionListener) listener).onInteractionVideoEnabledStatusChanged(state);
                }
            }
        }
        // Runs after the video callbacks, so for a given notification they always come before
        // anything the parent sends.
        super.handleMediaNotifications(mediaNotification);
    }

    /**
     * The quality of a video call comes from its video and audio statistics together.
     */
    @Override
    protected void monitorCallQuality() {
        // The audio read starts only inside the video callback, so both results are at hand when
        // the MOS is computed; if either read never completes, no event is sent.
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
}

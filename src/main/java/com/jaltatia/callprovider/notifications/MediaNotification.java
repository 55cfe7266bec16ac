/*
 * Event value carrying one boolean set by the chained setMediaStateChanged, e.g. new
 * MediaNotification(Event.AUDIO_MUTE_STATE_CHANGE).setMediaStateChanged(true) for a mute.
 */
package com.jaltatia.callprovider.notifications;

/**
 * A change of the call's media (mute, speaker, video), posted on EventBus.
 */
public class MediaNotification {

    public enum Event {
        AUDIO_MUTE_STATE_CHANGE,
        SPEAKER_MUTE_STATE_CHANGE,
        VIDEO_MUTE_STATE_CHANGE,
        VIDEO_ENABLED_STATE_CHANGE
    }

    private final Event mEvent;
    /**
     * Defaults to false, so a notification that is never given a state reads as unmuted or
     * disabled.
     */
    private boolean mMediaStateChanged;

    public MediaNotification(Event event) {
        mEvent = event;
    }

    /**
     * @param mediaStateChanged the new state: muted, or enabled for VIDEO_ENABLED_STATE_CHANGE
     * @return this notification
     */
    public MediaNotification setMediaStateChanged(boolean mediaStateChanged) {
        mMediaStateChanged = mediaStateChanged;
        return this;
    }

    public Event getEvent() {
        return mEvent;
    }

    public boolean isMediaStateChanged() {
        return mMediaStateChanged;
    }
}

/*
 * Mutable video channel state, filled in field by field through setters after construction and
 * then read by subscribers. Nothing is validated, so each producer must set every field it means
 * to report.
 */
package com.jaltatia.callprovider.notifications;

import com.jaltatia.clientservices.call.MediaDirection;
import com.jaltatia.clientservices.call.OverloadVideoStatus;
import com.jaltatia.clientservices.call.VideoDisabledReason;

/**
 * The call's video channel after an update; a channel id of -1 means the call has no video.
 */
public class VideoUpdatedNotification {

    public enum Event {
        VIDEO_UPDATING
    }

    /**
     * Null until setEvent is called; VIDEO_UPDATING is the only value.
     */
    private Event mEvent;
    /**
     * Defaults to 0, not -1, so the no-video case must be set explicitly.
     */
    private int mVideoChannelId;
    private boolean mEnabled;
    private OverloadVideoStatus mOverloadVideoStatus;
    private VideoDisabledReason mVideoDisabledReason;
    /**
     * Null until set, like the overload status and the disabled reason.
     */
    private MediaDirection mMediaDirection;
    /**
     * Both activity flags default to false.
     */
    private boolean mLocalVideoActive;
    private boolean mRemoteVideoActive;

    public void setEvent(Event event) {
        mEvent = event;
    }

    public int getVideoChannelId() {
        return mVideoChannelId;
    }

    public void setVideoChannelId(int videoChannelId) {
        mVideoChannelId = videoChannelId;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setOverloadVideoStatus(OverloadVideoStatus overloadVideoStatus) {
        mOverloadVideoStatus = overloadVideoStatus;
    }

    public void setVideoDisabledReason(VideoDisabledReason videoDisabledReason) {
        mVideoDisabledReason = videoDisabledReason;
    }

    public MediaDirection getMediaDirection() {
        return mMediaDirection;
    }

    public void setMediaDirection(MediaDirection mediaDirection) {
        mMediaDirection = mediaDirection;
    }

    public boolean isLocalVideoActive() {
        return mLocalVideoActive;
    }

    public void setLocalVideoActive(boolean localVideoActive) {
        mLocalVideoActive = localVideoActive;
    }

    public boolean isRemoteVideoActive() {
        return mRemoteVideoActive;
    }

    public void setRemoteVideoActive(boolean remoteVideoActive) {
        mRemoteVideoActive = remoteVideoActive;
    }
}

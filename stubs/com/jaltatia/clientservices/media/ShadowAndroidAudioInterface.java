package com.jaltatia.clientservices.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native audio side of AndroidAudioInterface: it keeps the capture mute and the
 * playout mute it is set to, and counts the device changes it is told of.
 */
@Implements(AndroidAudioInterface.class)
public class ShadowAndroidAudioInterface {

    private boolean mAudioMute;
    private boolean mSpeakerMute;
    private int mAudioDeviceCount;

    @Implementation
    protected void setAudioMute(boolean mute) {
        mAudioMute = mute;
    }

    @Implementation
    protected void setSpeakerMute(boolean mute) {
        mSpeakerMute = mute;
    }

    @Implementation
    protected void setAudioDevice(int jaltatiaAudioDeviceValue) {
        // The device value is ignored; only calls are counted, so two calls naming the same device
        // give a count of 2.
        mAudioDeviceCount++;
    }

    /** The capture mute the engine applies. */
    public boolean isAudioMuted() {
        return mAudioMute;
    }

    /** The playout mute the engine applies. */
    public boolean isSpeakerMuted() {
        return mSpeakerMute;
    }

    /** How many device changes reached the engine. */
    public int getAudioDeviceCount() {
        return mAudioDeviceCount;
    }
}

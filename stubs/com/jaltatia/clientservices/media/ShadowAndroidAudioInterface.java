package com.jaltatia.clientservices.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native audio side of AndroidAudioInterface: it keeps the capture mute, the
 * playout mute, the DSCP value and the device number the interface hands it.
 */
@Implements(AndroidAudioInterface.class)
public class ShadowAndroidAudioInterface {

    private boolean mAudioMute;
    private boolean mSpeakerMute;
    private int mDscp;
    private int mAudioDeviceCount;

    @Implementation
    protected void setAudioMute(boolean mute) {
        mAudioMute = mute;
    }

    @Implementation
    protected boolean getAudioMute() {
        return mAudioMute;
    }

    @Implementation
    protected void setSpeakerMute(boolean mute) {
        mSpeakerMute = mute;
    }

    @Implementation
    protected boolean getSpeakerMute() {
        return mSpeakerMute;
    }

    @Implementation
    protected void setAudioDevice(int jaltatiaAudioDeviceValue) {
        mAudioDeviceCount++;
    }

    @Implementation
    protected boolean setDscp(int dscp) {
        mDscp = dscp;
        return true;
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

package com.jaltatia.clientservices.media;

/**
 * Callbacks of an {@link AudioDeviceManager} to the audio interface that owns it.
 */
interface AudioDeviceManagerListener
{
    /**
     * The device that carries the audio changed.
     */
    void onActiveDeviceChanged(AudioDevice newDevice);

    /**
     * Mutes (or lifts the mute of) the call while the route changes, apart from the user's mute.
     */
    void setSafeMute(boolean muted);
}

package com.jaltatia.clientservices.media;

import java.util.List;

/**
 * Receives the changes of the audio devices.
 *
 * @see AudioInterface#addAudioDeviceListener(AudioDeviceListener)
 */
public interface AudioDeviceListener
{
    /**
     * The list of available devices changed.
     *
     * @param devices             the devices now available.
     * @param activeDeviceChanged true when the active device changed with the list.
     */
    void onAudioDeviceListChanged(List<AudioDevice> devices, boolean activeDeviceChanged);

    /**
     * The active device changed.
     *
     * @param device the device now in use.
     */
    void onAudioDeviceChanged(AudioDevice device);

    /**
     * A device failed.
     *
     * @param error the failure.
     */
    void onAudioDeviceError(AudioDeviceError error);
}

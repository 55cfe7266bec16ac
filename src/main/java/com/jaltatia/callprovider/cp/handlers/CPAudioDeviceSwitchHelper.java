package com.jaltatia.callprovider.cp.handlers;

import java.util.List;

/**
 * Chooses the audio device to use among those available.
 */
public interface CPAudioDeviceSwitchHelper {

    /**
     * @param devices the types of the devices available now
     * @return the type to use
     */
    CPAudioDeviceType getPrioritizedDevice(List<CPAudioDeviceType> devices);
}

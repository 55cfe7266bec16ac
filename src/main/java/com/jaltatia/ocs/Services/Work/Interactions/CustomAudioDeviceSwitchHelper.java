/*
 * Adapts the app's helper to the call provider. The provider's device list is converted to this
 * SDK's types, the app picks one, and that pick is converted back.
 */
package com.jaltatia.ocs.Services.Work.Interactions;

import com.jaltatia.callprovider.cp.handlers.CPAudioDeviceSwitchHelper;
import com.jaltatia.callprovider.cp.handlers.CPAudioDeviceType;
import com.jaltatia.ocs.Services.Work.Enums.AudioDeviceType;

import java.util.List;

/**
 * Lets the app's {@link AudioDeviceSwitchHelper} decide the call provider's audio device.
 */
public class CustomAudioDeviceSwitchHelper implements CPAudioDeviceSwitchHelper {
    private final AudioDeviceSwitchHelper audioDeviceSwitchHelper;

    public CustomAudioDeviceSwitchHelper(AudioDeviceSwitchHelper audioDeviceSwitchHelper) {
        this.audioDeviceSwitchHelper = audioDeviceSwitchHelper;
    }

    @Override
    public CPAudioDeviceType getPrioritizedDevice(List<CPAudioDeviceType> devices) {
        AudioDeviceType device = audioDeviceSwitchHelper.getPrioritizedDevice(AudioDeviceConverter.mapAudioDeviceTypeList(devices));
        // A null choice is returned as null without conversion, because converting null would
        // throw NullPointerException.
        return device != null ? AudioDeviceConverter.mapAudioDeviceTypeBack(device) : null;
    }
}

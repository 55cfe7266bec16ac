/*
 * Implemented by the app; CustomAudioDeviceSwitchHelper passes it the available devices and
 * accepts null as the answer.
 */
package com.jaltatia.ocs.Services.Work.Interactions;

import com.jaltatia.ocs.Services.Work.Enums.AudioDeviceType;

import java.util.List;

/**
 * The app's choice of the audio device to use among those available.
 */
public interface AudioDeviceSwitchHelper {

    AudioDeviceType getPrioritizedDevice(List<AudioDeviceType> audioDeviceTypes);
}

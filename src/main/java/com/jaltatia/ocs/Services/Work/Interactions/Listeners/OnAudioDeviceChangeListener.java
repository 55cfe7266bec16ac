/*
 * The optional callback given to the interaction constructors, which accept null for it; it hears
 * of a new device list, the chosen device, or a device error.
 */
package com.jaltatia.ocs.Services.Work.Interactions.Listeners;

import com.jaltatia.ocs.Services.Work.Enums.AudioDeviceError;
import com.jaltatia.ocs.Services.Work.Enums.AudioDeviceType;

import java.util.List;

/**
 * Told of audio device changes.
 */
public interface OnAudioDeviceChangeListener {

    void onAudioDeviceListChanged(List<AudioDeviceType> audioDeviceTypes);

    void onAudioDeviceChanged(AudioDeviceType audioDeviceType);

    void onAudioDeviceError(AudioDeviceError audioDeviceError);
}

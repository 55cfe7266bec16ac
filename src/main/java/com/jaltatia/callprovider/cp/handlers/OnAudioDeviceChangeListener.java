/*
 * Three callbacks: the whole device list after it changes, the device switched to, and an error
 * such as BLUETOOTH_SCO_FAILED.
 */
package com.jaltatia.callprovider.cp.handlers;

import com.jaltatia.callprovider.enums.CPAudioDeviceError;

import java.util.List;

/**
 * Told of audio device changes by the {@link AudioHandler}.
 */
public interface OnAudioDeviceChangeListener {

    void onAudioDeviceListChanged(List<CPAudioDeviceType> devices);

    void onAudioDeviceChanged(CPAudioDeviceType device);

    void onAudioDeviceError(CPAudioDeviceError error);
}

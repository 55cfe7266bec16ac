package com.jaltatia.clientservices.media;

/**
 * Errors of the audio devices, reported to {@link AudioDeviceListener#onAudioDeviceError}.
 */
public enum AudioDeviceError
{
    /**
     * The Bluetooth SCO connection could not be set up. */
    BLUETOOTH_SCO_FAILED
}

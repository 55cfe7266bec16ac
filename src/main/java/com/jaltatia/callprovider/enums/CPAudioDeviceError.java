/*
 * Its one value reports that a Bluetooth SCO audio link failed.
 */
package com.jaltatia.callprovider.enums;

/**
 * Audio device errors; the names are those of the media engine's AudioDeviceError.
 */
public enum CPAudioDeviceError {
    BLUETOOTH_SCO_FAILED
}

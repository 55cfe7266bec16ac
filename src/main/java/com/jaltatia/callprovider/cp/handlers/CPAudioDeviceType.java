/*
 * Routing targets for call audio; DefaultAudioDeviceSwitchHelper ranks them and never chooses
 * WIRED_SPEAKER.
 */
package com.jaltatia.callprovider.cp.handlers;

/**
 * Audio device types; the names are those of the media engine's AudioDevice.Type.
 */
public enum CPAudioDeviceType {
    WIRED_HEADSET,
    HANDSET,
    SPEAKER,
    BLUETOOTH_HEADSET,
    WIRED_SPEAKER,
    RJ9_HEADSET,
    WIRELESS_HANDSET,
    USB_HEADSET
}

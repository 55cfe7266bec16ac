/*
 * AudioDeviceConverter maps these by name, so renaming a constant makes its valueOf throw
 * IllegalArgumentException.
 */
package com.jaltatia.ocs.Services.Work.Enums;

/**
 * Audio device types; the names are the call provider's.
 */
public enum AudioDeviceType {
    WIRED_HEADSET,
    HANDSET,
    SPEAKER,
    BLUETOOTH_HEADSET,
    WIRED_SPEAKER,
    RJ9_HEADSET,
    WIRELESS_HANDSET,
    USB_HEADSET
}

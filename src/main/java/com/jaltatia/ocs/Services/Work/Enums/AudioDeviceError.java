/*
 * A single constant, so a switch over this enum has only one case.
 */
package com.jaltatia.ocs.Services.Work.Enums;

/**
 * Audio device errors; the names are the call provider's.
 */
public enum AudioDeviceError {
    BLUETOOTH_SCO_FAILED
}

/*
 * Passed to VideoDeviceInterface to select or probe a camera.
 */
package com.jaltatia.callprovider.enums;

/**
 * Position of a camera on the device.
 */
public enum CameraType {
    FRONT,
    BACK
}

/*
 * Given together with a capture preference to VideoDeviceInterface.setVideoCapturePreference.
 */
package com.jaltatia.callprovider.enums;

/**
 * Orientations the camera capture may take.
 */
public enum VideoCaptureOrientation {
    VideoCaptureOrientation_LandscapeOnly,
    VideoCaptureOrientation_LandscapeOrPortrait
}

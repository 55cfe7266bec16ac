/*
 * The numbered values name a frame height in lines, as in 360p.
 */
package com.jaltatia.callprovider.enums;

/**
 * Preferred capture resolution of the camera.
 */
public enum VideoCapturePreference {
    VideoCapturePreference_Min,
    VideoCapturePreference_Max,
    VideoCapturePreference_270p,
    VideoCapturePreference_360p,
    VideoCapturePreference_540p
}

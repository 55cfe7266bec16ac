/*
 * Maps the two camera directions to Camera.CameraInfo facing values. Because the native side uses
 * the ordinal, the order of the constants must match the facing values: Back (0) first, Front (1)
 * second.
 */
package com.jaltatia.clientservices.media.capture;

import android.hardware.Camera;

/**
 * Selects a camera by the direction it faces.
 * The ordinal goes to the native capturers and equals {@link #facing}.
 */
public enum VideoCamera {
    /**
     * The camera on the back of the device.
     */
    Back(Camera.CameraInfo.CAMERA_FACING_BACK),
    /**
     * The camera on the screen side of the device.
     */
    Front(Camera.CameraInfo.CAMERA_FACING_FRONT);

    /**
     * The matching Camera.CameraInfo.facing value.
     */
    public final int facing;

    VideoCamera(int facing) {
        this.facing = facing;
    }
}

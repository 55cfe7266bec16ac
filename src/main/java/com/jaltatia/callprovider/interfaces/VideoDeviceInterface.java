/*
 * Video side of the call provider, returned by CallProvider.getVideoDeviceHandler. It chooses the
 * camera by position and sets the capture size either as an exact VideoResolution or as a
 * preference with an orientation. It also takes the layout that shows the video.
 */
package com.jaltatia.callprovider.interfaces;

import android.view.ViewGroup;

import com.jaltatia.callprovider.enums.CameraType;
import com.jaltatia.callprovider.enums.VideoCaptureOrientation;
import com.jaltatia.callprovider.enums.VideoCapturePreference;
import com.jaltatia.callprovider.enums.VideoResolution;

/**
 * Camera, capture and video display control of the call provider.
 */
public interface VideoDeviceInterface {

    void selectCamera(CameraType cameraType);

    CameraType getSelectedCamera();

    void setCameraCaptureResolution(VideoResolution videoResolution);

    VideoResolution getCameraCaptureResolution();

    /**
     * Preference and orientation are set in one call and read back through two separate getters.
     */
    void setVideoCapturePreference(VideoCapturePreference videoCapturePreference,
                                   VideoCaptureOrientation videoCaptureOrientation);

    VideoCapturePreference getVideoCapturePreference();

    VideoCaptureOrientation getVideoCaptureOrientation();

    void switchCamera();

    /**
     * Shows the call's video in the video surfaces the given layout holds.
     *
     * @param vg the layout; it must be attached to a parent
     */
    void setVideoSurface(ViewGroup vg);

    /**
     * Lets a caller check a camera position before calling selectCamera.
     */
    boolean hasVideoCameraAtPosition(CameraType cameraType);
}

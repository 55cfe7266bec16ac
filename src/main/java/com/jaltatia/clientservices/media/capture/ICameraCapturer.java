/*
 * Common contract for the camera backends. The controller sets the parameters, the local layer and
 * the blur option, then opens or closes a camera through useVideoCamera. useVideoCamera reports
 * its result later on the callback, not by its return. Captured frames leave the backend through
 * getVideoSource. Because a backend is Destroyable, it must be destroyed when it is no longer
 * used.
 */
package com.jaltatia.clientservices.media.capture;

import com.jaltatia.clientservices.media.gui.Destroyable;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

/**
 * A camera capture backend (Camera1, Camera2, NDK or Vantage) driven by
 * {@link VideoCaptureController}.
 */
interface ICameraCapturer extends Destroyable {

    /**
     * @return The source that hands the captured frames to the media engine.
     */
    VideoSource getVideoSource();

    /**
     * @param blurBars true to fill the frame edges with a rendering of the center of the image.
     */
    void setBlurBars(boolean blurBars);

    /**
     * @param localVideoLayer The layer that displays the local video, or null to clear.
     */
    void setLocalVideoLayer(VideoLayerLocal localVideoLayer);

    /**
     * @param params The capture parameters used when a camera starts.
     */
    void setParams(VideoCaptureController.Params params);

    /**
     * @return The capture parameters last set.
     */
    VideoCaptureController.Params getParams();

    /**
     * The requested rates are what was asked for, and the measured rates are what the backend
     * reports it achieves. Comparing the two shows whether capture or delivery falls behind.
     */
    int getRequestedCaptureFrameRate();

    int getRequestedDeliverFrameRate();

    int getMeasuredCaptureFrameRate();

    int getMeasuredDeliverFrameRate();

    /**
     * @param cameraType The camera asked for.
     * @return true if the device has a camera of this type.
     */
    boolean hasVideoCamera(VideoCamera cameraType) throws VideoCaptureException;

    /**
     * Opens the camera of the given type, or closes the running camera when the type is null.
     * The result goes to the callback on the main thread.
     */
    void useVideoCamera(VideoCamera cameraType, VideoCaptureCompletionHandler callback);
}

/*
 * Java handle on the native capture source. Constructing it creates the native object. After that,
 * the input format, output format and rotation are set, and frames are pushed in either as one
 * buffer or as three separate planes. All conversion, rotation and forwarding happens in native
 * code; the Java class keeps no fields of its own. The plane buffers must not be kept after
 * handleVideoFramePlanes returns, since they are valid only during the call.
 */
package com.jaltatia.clientservices.media.capture;

import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

import java.nio.ByteBuffer;

/**
 * The video source of the media engine that receives the camera frames. The native object
 * converts each frame from the input format to the output format, rotates it for the device and
 * sends it to the video sink and the local video layer.
 */
public class VideoCaptureSource extends VideoSource {

    /**
     * Creates the native video capture source.
     */
    public VideoCaptureSource() {
        // Runs in the constructor, so every native method below can rely on the native object
        // already existing.
        createNativeObject();
    }

    /**
     * Private, so the native object is created only once, from the constructor.
     */
    private native void createNativeObject();

    /**
     * @param blurBars true to fill the frame edges with a rendering of the center of the image.
     */
    public native void setBlurBars(boolean blurBars);

    /**
     * @param localVideoSink The layer that shows the local video, or null to clear.
     */
    public native void setLocalVideoSink(VideoLayerLocal localVideoSink);

    /**
     * Sets the format of the frames the camera delivers.
     *
     * @param format Image format (ImageFormat constant, a fourcc, or -1 for separate planes).
     */
    public native void setVideoInputFormat(int format, int width, int height);

    /**
     * Sets the format of the frames handed to the media engine.
     */
    public native void setVideoOutputFormat(int format, int width, int height, boolean rotate, boolean scale);

    /**
     * Hands over one frame held in a single buffer.
     *
     * @param time Capture time of the frame.
     */
    public native void handleVideoFrameBuffer(int format, byte[] buffer, long time);

    /**
     * Hands over one frame held in three planes. The buffers are valid only during the call.
     */
    public native void handleVideoFramePlanes(int format,
                                              ByteBuffer yPlane, int yRowStride, int yPixelStride,
                                              ByteBuffer uPlane, int uRowStride, int uPixelStride,
                                              ByteBuffer vPlane, int vRowStride, int vPixelStride,
                                              long timestampNs);

    /**
     * @param deviceRotation Rotation in degrees to apply to the frames.
     * @param sensorRotation Orientation of the camera sensor in degrees.
     */
    public native void setVideoDeviceRotation(int deviceRotation, int sensorRotation);
}

package com.jaltatia.clientservices.media.gui;

/**
 * A producer of video frames in the media engine, such as the camera capture source or a
 * decoder.
 */
public class VideoSource extends NativeObject {

    /**
     * Sends the frames of this source to a sink.
     *
     * @param videoSink The sink to receive the frames, or null to stop sending.
     */
    public native void setVideoSink(VideoSink videoSink);
}

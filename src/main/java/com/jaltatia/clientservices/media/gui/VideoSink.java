package com.jaltatia.clientservices.media.gui;

/**
 * A consumer of video frames in the media engine, such as an encoder or a layer that displays
 * the video. A {@link VideoSource} sends its frames to the sink it is given.
 */
public class VideoSink extends NativeObject {
}

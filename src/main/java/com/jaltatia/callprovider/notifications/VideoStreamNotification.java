/*
 * Immutable carrier of one START or STOP request; subscribers branch on getStream.
 */
package com.jaltatia.callprovider.notifications;

/**
 * Asks the video handler to start or stop the video of the call.
 */
public class VideoStreamNotification {

    public enum Stream {
        START,
        STOP
    }

    private final Stream mStream;

    public VideoStreamNotification(Stream stream) {
        mStream = stream;
    }

    public Stream getStream() {
        return mStream;
    }
}

/*
 * Passes each rate straight to the wrapped call provider object on every call and keeps no copy;
 * with a null object every getter throws NullPointerException. The units are the call provider's.
 */
package com.jaltatia.ocs.Services.Statistics;

/**
 * Video statistics of an interaction's call.
 */
public class VideoDetails {
    private final com.jaltatia.callprovider.statistics.VideoDetails details;

    public VideoDetails(com.jaltatia.callprovider.statistics.VideoDetails details) {
        this.details = details;
    }

    public int getTransmitFrameRate() {
        return details.getTransmitFrameRate();
    }

    public int getTransmitBitRate() {
        return details.getTransmitBitRate();
    }

    public int getReceiveFrameRate() {
        return details.getReceiveFrameRate();
    }

    public int getReceiveBitRate() {
        return details.getReceiveBitRate();
    }
}

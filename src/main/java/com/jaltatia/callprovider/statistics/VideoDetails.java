/*
 * Read-through wrapper like the audio statistics class, with transmit figures taken from
 * getTransmitStatistics and receive figures from getReceiveStatistics.
 */
package com.jaltatia.callprovider.statistics;

/**
 * Video statistics of the call's first video channel, read from the client services' details.
 */
public class VideoDetails {

    private final com.jaltatia.clientservices.call.VideoDetails mDetails;

    public VideoDetails(com.jaltatia.clientservices.call.VideoDetails details) {
        mDetails = details;
    }

    public String getCodec() {
        return mDetails.getCodec();
    }

    public int getTransmitFrameRate() {
        // Each rate getter fetches the statistics object again and dereferences it, so a null
        // statistics object throws NullPointerException.
        return mDetails.getTransmitStatistics().getActualFrameRate();
    }

    public int getTransmitBitRate() {
        return mDetails.getTransmitStatistics().getActualBitRate();
    }

    public int getReceiveFrameRate() {
        return mDetails.getReceiveStatistics().getActualFrameRate();
    }

    public int getReceiveBitRate() {
        return mDetails.getReceiveStatistics().getActualBitRate();
    }
}

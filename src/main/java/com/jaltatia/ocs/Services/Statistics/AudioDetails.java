/*
 * Wraps the call provider's audio statistics object and passes each getter straight through to it.
 * Values are therefore read from that object on every call and are never copied when the wrapper
 * is built.
 */
package com.jaltatia.ocs.Services.Statistics;

/**
 * Audio statistics of an interaction's call.
 */
public class AudioDetails {
    /**
     * The constructor accepts null, but with a null object every getter throws
     * NullPointerException.
     */
    private final com.jaltatia.callprovider.statistics.AudioDetails details;

    public AudioDetails(com.jaltatia.callprovider.statistics.AudioDetails details) {
        this.details = details;
    }

    public String getCodec() {
        return details.getCodec();
    }

    public long getPacketsTransmitted() {
        return details.getPacketsTransmitted();
    }

    public long getPacketsReceived() {
        return details.getPacketsReceived();
    }

    public int getRoundTripTimeMillis() {
        return details.getRoundTripTimeMillis();
    }

    public int getAverageJitterReceivedMillis() {
        return details.getAverageJitterReceivedMillis();
    }

    public int getAverageJitterTransmittedMillis() {
        return details.getAverageJitterTransmittedMillis();
    }

    public int getCurrentPacketLossRate() {
        return details.getCurrentPacketLossRate();
    }
}

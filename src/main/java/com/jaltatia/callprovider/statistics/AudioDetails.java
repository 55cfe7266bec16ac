/*
 * Read-through wrapper in which each getter asks the wrapped client services object at call time,
 * so the values follow that object. The client class is written out in full because it shares the
 * simple name AudioDetails with this class.
 */
package com.jaltatia.callprovider.statistics;

/**
 * Audio statistics of the call, read from the client services' details.
 */
public class AudioDetails {

    private final com.jaltatia.clientservices.call.AudioDetails mDetails;

    public AudioDetails(com.jaltatia.clientservices.call.AudioDetails details) {
        // A null details object is accepted here and then throws NullPointerException at the first
        // getter.
        mDetails = details;
    }

    public String getCodec() {
        return mDetails.getCodec();
    }

    public int getRoundTripTimeMillis() {
        return mDetails.getRoundTripTimeMillis();
    }

    public int getAverageJitterReceivedMillis() {
        return mDetails.getAverageJitterReceivedMillis();
    }

    public int getAverageJitterTransmittedMillis() {
        return mDetails.getAverageJitterTransmittedMillis();
    }

    public int getCurrentPacketLossRate() {
        return mDetails.getCurrentPacketLossRate();
    }

    public long getPacketsTransmitted() {
        return mDetails.getPacketsTransmitted();
    }

    public long getPacketsReceived() {
        return mDetails.getPacketsReceived();
    }
}

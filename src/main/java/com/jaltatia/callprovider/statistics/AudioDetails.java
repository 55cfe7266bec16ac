package com.jaltatia.callprovider.statistics;

/**
 * Audio statistics of the call, taken from the client services' details when they are read.
 */
public class AudioDetails {

    private final String mCodec;
    private final String mLocalIPAddress;
    private final int mLocalPort;
    private final String mRemoteIPAddress;
    private final int mRemotePort;
    private final int mRoundTripTimeMillis;
    private final int mAverageJitterReceivedMillis;
    private final int mAverageJitterTransmittedMillis;
    private final int mJitterBufferSizeMillis;
    private final int mCurrentPacketLossRate;
    private final int mAveragePacketLossRate;
    private final int mPacketsLostTotal;
    private final long mPacketsTransmitted;
    private final long mBytesTransmitted;
    private final long mPacketsReceived;
    private final long mBytesReceived;

    public AudioDetails(com.jaltatia.clientservices.call.AudioDetails details) {
        mCodec = details.getCodec();
        mLocalIPAddress = details.getLocalIPAddress();
        mLocalPort = details.getLocalPort();
        mRemoteIPAddress = details.getRemoteIPAddress();
        mRemotePort = details.getRemotePort();
        mRoundTripTimeMillis = details.getRoundTripTimeMillis();
        mAverageJitterReceivedMillis = details.getAverageJitterReceivedMillis();
        mAverageJitterTransmittedMillis = details.getAverageJitterTransmittedMillis();
        mJitterBufferSizeMillis = details.getJitterBufferSizeMillis();
        mCurrentPacketLossRate = details.getCurrentPacketLossRate();
        mAveragePacketLossRate = details.getAveragePacketLossRate();
        mPacketsLostTotal = details.getPacketsLostTotal();
        mPacketsTransmitted = details.getPacketsTransmitted();
        mBytesTransmitted = details.getBytesTransmitted();
        mPacketsReceived = details.getPacketsReceived();
        mBytesReceived = details.getBytesReceived();
    }

    public String getCodec() {
        return mCodec;
    }

    public String getLocalIPAddress() {
        return mLocalIPAddress;
    }

    public int getLocalPort() {
        return mLocalPort;
    }

    public String getRemoteIPAddress() {
        return mRemoteIPAddress;
    }

    public int getRemotePort() {
        return mRemotePort;
    }

    public int getRoundTripTimeMillis() {
        return mRoundTripTimeMillis;
    }

    public int getAverageJitterReceivedMillis() {
        return mAverageJitterReceivedMillis;
    }

    public int getAverageJitterTransmittedMillis() {
        return mAverageJitterTransmittedMillis;
    }

    public int getJitterBufferSizeMillis() {
        return mJitterBufferSizeMillis;
    }

    public int getCurrentPacketLossRate() {
        return mCurrentPacketLossRate;
    }

    public int getAveragePacketLossRate() {
        return mAveragePacketLossRate;
    }

    public int getPacketsLostTotal() {
        return mPacketsLostTotal;
    }

    public long getPacketsTransmitted() {
        return mPacketsTransmitted;
    }

    public long getBytesTransmitted() {
        return mBytesTransmitted;
    }

    public long getPacketsReceived() {
        return mPacketsReceived;
    }

    public long getBytesReceived() {
        return mBytesReceived;
    }
}

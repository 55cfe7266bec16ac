package com.jaltatia.callprovider.statistics;

/**
 * Video statistics of the call's first video channel, taken from the client services' details
 * when they are read.
 */
public class VideoDetails {

    private final String mCodec;
    private final int mRoundTripTimeMillis;
    private final String mLocalIPAddress;
    private final int mLocalPort;
    private final String mRemoteIPAddress;
    private final int mRemotePort;
    private final int mTransmitFrameRate;
    private final int mTransmitResolutionWidth;
    private final int mTransmitResolutionHeight;
    private final int mTransmitBitRate;
    private final int mReceiveFrameRate;
    private final int mReceiveResolutionWidth;
    private final int mReceiveResolutionHeight;
    private final int mReceiveBitRate;
    private final int mReceivePacketLossFraction;

    public VideoDetails(com.jaltatia.clientservices.call.VideoDetails details) {
        mCodec = details.getCodec();
        mRoundTripTimeMillis = details.getRoundTripTimeMillis();
        mLocalIPAddress = details.getLocalIPAddress();
        mLocalPort = details.getLocalPort();
        mRemoteIPAddress = details.getRemoteIPAddress();
        mRemotePort = details.getRemotePort();
        mTransmitFrameRate = details.getTransmitStatistics().getActualFrameRate();
        mTransmitResolutionWidth = details.getTransmitStatistics().getResolutionWidth();
        mTransmitResolutionHeight = details.getTransmitStatistics().getResolutionHeight();
        mTransmitBitRate = details.getTransmitStatistics().getActualBitRate();
        mReceiveFrameRate = details.getReceiveStatistics().getActualFrameRate();
        mReceiveResolutionWidth = details.getReceiveStatistics().getResolutionWidth();
        mReceiveResolutionHeight = details.getReceiveStatistics().getResolutionHeight();
        mReceiveBitRate = details.getReceiveStatistics().getActualBitRate();
        mReceivePacketLossFraction = details.getReceiveStatistics().getPacketLossFraction();
    }

    public String getCodec() {
        return mCodec;
    }

    public int getRoundTripTimeMillis() {
        return mRoundTripTimeMillis;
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

    public int getTransmitFrameRate() {
        return mTransmitFrameRate;
    }

    public int getTransmitResolutionWidth() {
        return mTransmitResolutionWidth;
    }

    public int getTransmitResolutionHeight() {
        return mTransmitResolutionHeight;
    }

    public int getTransmitBitRate() {
        return mTransmitBitRate;
    }

    public int getReceiveFrameRate() {
        return mReceiveFrameRate;
    }

    public int getReceiveResolutionWidth() {
        return mReceiveResolutionWidth;
    }

    public int getReceiveResolutionHeight() {
        return mReceiveResolutionHeight;
    }

    public int getReceiveBitRate() {
        return mReceiveBitRate;
    }

    public int getReceivePacketLossFraction() {
        return mReceivePacketLossFraction;
    }
}

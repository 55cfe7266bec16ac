/*
 * Mutable snapshot of one call's audio stream: endpoints, codec, encryption, RTCP quality figures
 * and traffic counters. The public getters only return the package-private fields, and nothing in
 * this class ever writes them. An instance therefore never updates itself, and newer values need a
 * fresh read through Call.readAudioDetails. toString prints a subset of the values for logging.
 */
package com.jaltatia.clientservices.call;

/**
 * Audio media information and statistics of a call, filled by the core when the details are
 * read with {@link Call#readAudioDetails(AudioDetailsCompletionHandler)}.
 */
public class AudioDetails
{
    /**
     * Package-private fields filled in by the core. Until then numbers read 0, flags false and
     * strings null.
     */
    int
        mPayloadType,
        mLocalPort,
        mRemotePort,
        mRoundTripTimeMillis,
        mAverageJitterReceivedMillis,
        mAverageJitterTransmittedMillis,
        mJitterBufferSizeMillis,
        mCurrentPacketLossRate,
        mAveragePacketLossRate,
        mPacketsLostTotal;

    /**
     * As longs, these counters can hold totals above 2147483647, which is the limit of the int
     * fields above.
     */
    long
        mPacketsTransmitted,
        mBytesTransmitted,
        mPacketsReceived,
        mBytesReceived;

    boolean
        mMediaTunneled,
        mRTCPEncrypted;

    String
        mCodec,
        mLocalIPAddress,
        mRemoteIPAddress;

    /**
     * The comment above does not cover this enum field: it also stays null until filled, so
     * getEncryption and toString can show null rather than UNENCRYPTED.
     */
    MediaEncryptionType
        mEncryption;

    /**
     * Leaves every field at its Java default. The values can only come from code in the same
     * package, because this class has no setters.
     */
    public AudioDetails()
    {
    }

    /**
     * @return codec descriptor
     */
    public String getCodec()
    {
        return mCodec;
    }

    /**
     * @return negotiated payload type
     */
    public int getPayloadType()
    {
        return mPayloadType;
    }

    /**
     * @return local RTP address
     */
    public String getLocalIPAddress()
    {
        return mLocalIPAddress;
    }

    /**
     * @return local UDP port of the audio stream
     */
    public int getLocalPort()
    {
        return mLocalPort;
    }

    /**
     * @return remote RTP address
     */
    public String getRemoteIPAddress()
    {
        return mRemoteIPAddress;
    }

    /**
     * @return remote UDP port of the audio stream
     */
    public int getRemotePort()
    {
        return mRemotePort;
    }

    /**
     * @return encryption of the audio media
     */
    public MediaEncryptionType getEncryption()
    {
        return mEncryption;
    }

    /**
     * @return true if audio media is tunneled
     */
    public boolean isMediaTunneled()
    {
        return mMediaTunneled;
    }

    /**
     * @return true if RTCP is encrypted
     */
    public boolean isRTCPEncrypted()
    {
        return mRTCPEncrypted;
    }

    /**
     * @return round trip delay reported by RTCP, in milliseconds
     */
    public int getRoundTripTimeMillis()
    {
        return mRoundTripTimeMillis;
    }

    /**
     * @return average jitter of the received audio, in milliseconds
     */
    public int getAverageJitterReceivedMillis()
    {
        return mAverageJitterReceivedMillis;
    }

    /**
     * @return average jitter the far end reports for the transmitted audio, in milliseconds
     */
    public int getAverageJitterTransmittedMillis()
    {
        return mAverageJitterTransmittedMillis;
    }

    /**
     * @return jitter buffer size in milliseconds
     */
    public int getJitterBufferSizeMillis()
    {
        return mJitterBufferSizeMillis;
    }

    /**
     * @return packet loss rate of the last RTCP interval, in percent
     */
    public int getCurrentPacketLossRate()
    {
        // Integer percent, so any loss below one percent reads 0.
        return mCurrentPacketLossRate;
    }

    /**
     * @return packet loss rate over the whole call, in percent
     */
    public int getAveragePacketLossRate()
    {
        return mAveragePacketLossRate;
    }

    /**
     * @return total number of packets lost
     */
    public int getPacketsLostTotal()
    {
        return mPacketsLostTotal;
    }

    /**
     * @return number of packets sent
     */
    public long getPacketsTransmitted()
    {
        return mPacketsTransmitted;
    }

    /**
     * @return number of bytes sent
     */
    public long getBytesTransmitted()
    {
        return mBytesTransmitted;
    }

    /**
     * @return number of packets received
     */
    public long getPacketsReceived()
    {
        return mPacketsReceived;
    }

    /**
     * @return number of bytes received
     */
    public long getBytesReceived()
    {
        return mBytesReceived;
    }

    @Override
    public String toString()
    {
        // 512 is only the starting capacity; the builder grows if the addresses or the codec
        // string are longer.
        StringBuilder stringBuilder = new StringBuilder(512);

        stringBuilder.append(getClass().getSimpleName()).append("[");
        // Each address is joined to its port with a colon. An instance that has not been filled
        // prints localAddress=null:0.
        stringBuilder.append("localAddress=").append(mLocalIPAddress).append(":").append(mLocalPort);
        stringBuilder.append(", remoteAddress=").append(mRemoteIPAddress).append(":").append(mRemotePort);
        stringBuilder.append(", encryption=").append(mEncryption);
        stringBuilder.append(", codec=").append(mCodec);
        // Millisecond fields get an ms suffix; for example, a round trip of 40 prints rtt=40ms.
        stringBuilder.append(", rtt=").append(mRoundTripTimeMillis).append("ms");
        stringBuilder.append(", jitterReceived=").append(mAverageJitterReceivedMillis).append("ms");
        stringBuilder.append(", jitterTransmitted=").append(mAverageJitterTransmittedMillis).append("ms");
        stringBuilder.append(", packetsTransmitted=").append(mPacketsTransmitted);
        stringBuilder.append(", packetsReceived=").append(mPacketsReceived);
        // Only the current loss rate is printed. Byte counts, payload type, jitter buffer size,
        // the average loss rate, lost packets and the tunnel and RTCP flags are left out of the
        // string.
        stringBuilder.append(", packetLossRate=").append(mCurrentPacketLossRate).append("%");
        stringBuilder.append("]");

        return stringBuilder.toString();
    }
}

/*
 * Adds no members: the type alone marks these VideoStatistics values as belonging to the transmit
 * side.
 */
package com.jaltatia.clientservices.call;

/**
 * Statistics of transmitted video, filled by the core beside the {@link VideoStatistics} of what
 * is received.
 */
public class VideoTransmitStatistics extends VideoStatistics
{
    public VideoTransmitStatistics()
    {
    }
}

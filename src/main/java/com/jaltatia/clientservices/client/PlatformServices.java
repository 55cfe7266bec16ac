package com.jaltatia.clientservices.client;

import com.jaltatia.clientservices.base.WakeLockUsageData;

/**
 * Platform services the core uses: CPU wake locks and their usage data.
 */
public interface PlatformServices {

    /**
     * Acquires the CPU wake lock.
     *
     * @param requesterName name of the requester
     * @return the wake lock handle, never 0
     */
    long getWakeLock(String requesterName);

    /**
     * Releases a wake lock taken by getWakeLock, after the release delay.
     *
     * @param wakeLockHandle the handle getWakeLock returned
     */
    void releaseWakeLock(long wakeLockHandle);

    /**
     * Sets the wake lock release delay.
     *
     * @param delayMS delay in milliseconds
     */
    void setWakeLockReleaseDelay(int delayMS);

    /**
     * @return the wake lock usage data since the last call, and resets the counters
     */
    WakeLockUsageData getAndResetWakeLockUsageData();

    /**
     * Logs the wake locks not yet released.
     */
    void logPlatformCpuWakeLockDataDetails();

    /**
     * Called when the platform services are stopped.
     */
    void cleanup();
}

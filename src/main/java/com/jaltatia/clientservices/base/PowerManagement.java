/*
 * Holds Wi-Fi locks on behalf of callers while the network is classified as LAN, and keeps
 * separate counters for high-performance and normal locks. addNetworkPowerRequirement creates and
 * acquires a lock that is not reference counted, records it with its requester under a new handle,
 * and returns that handle. removeNetworkPowerRequirement releases the lock recorded for a handle.
 * All map and counter updates synchronize on mWiFiLockDataSet.
 * getAndResetNetworkPowerRequirementUsageData snapshots the counters and clears the acquire and
 * release counts, but not the active counts. Handles and counters belong to each instance, so a
 * handle must be removed through the same instance that issued it.
 */
package com.jaltatia.clientservices.base;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.jaltatia.clientservices.client.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This is a helper class to manage network power requirements.
 *
 */
public class PowerManagement {
    /**
     * Prefix for the per-method log tags, such as "PowerManagement.addNetworkPowerRequirement():
     * ".
     */
    private static final String TAG = PowerManagement.class.getSimpleName() + ".";
    private static final boolean DEBUG_POWER_MANAGEMENT = false;

    /**
     * Stays null when App had no context at construction. In that case every add returns 0.
     */
    private WifiManager mWiFiManager = null;
    /**
     * Maps the handle of each lock still held to its lock data. It also serves as the monitor that
     * guards the handle counter and all the counters.
     */
    private final Map<Long, WifiLockData> mWiFiLockDataSet = new HashMap<>();

    /**
     * Starts at 0 and is incremented before use, so the first handle is 1 and 0 can signal
     * failure.
     */
    private long mLockHandle = 0;
    /**
     * Active counts rise on acquire and fall on release. Acquire and release counts restart at 0
     * after each usage report.
     */
    private int mHighPerformanceWifiLockActiveCount = 0;
    private int mHighPerformanceWifiLockAcquireCount = 0;
    private int mHighPerformanceWifiLockReleaseCount = 0;
    private int mNormalWifiLockActiveCount = 0;
    private int mNormalWifiLockAcquireCount = 0;
    private int mNormalWifiLockReleaseCount = 0;

    /**
     * PowerManagement constructor.
     */
    public PowerManagement() {
        // The context is read only once, so a later App.set does not fill in mWiFiManager.
        final Context context = App.getContext();
        if (context != null) {
            mWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
    }

    /**
     * Add network power requirement.
     *
     * @param highPerformance true - if high performance false - low performance
     * @param requesterName (String) requestor name
     * @return (long) lock handle. 0 if lock was failed.
     */
    public long addNetworkPowerRequirement(boolean highPerformance, String requesterName) {
        final String METHOD_TAG = TAG + "addNetworkPowerRequirement(): ";
        long retHandle = 0;

        // Lock only for LAN networks
        if (NetworkType.LAN == NetworkUtil.getNetworkType() && mWiFiManager != null) {
            // High-performance requests use full high-performance mode, and all other requests use
            // full mode, both under the same tag.
            final WifiManager.WifiLock lock = mWiFiManager.createWifiLock(highPerformance ?
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "JaltatiaClientServices");

            if (lock == null) {
                Log.e(METHOD_TAG + "WifiLock creation failed.");
                return 0;
            }

            // With reference counting off, one release drops the lock however often it was
            // acquired, which fits one lock object per handle.
            lock.setReferenceCounted(false);

            // If acquire throws, the lock is neither recorded nor counted, and 0 is returned.
            try {
                lock.acquire();
            } catch (UnsupportedOperationException exc) {
                Log.e(METHOD_TAG + "Cannot acquire lock with reason \""
                        + exc.getCause() + "\" and message \"" + exc.getMessage() + "\".");
                return 0;
            }

            // The handle is issued under the same monitor as the map update, so concurrent callers
            // get distinct handles.
            synchronized (mWiFiLockDataSet) {
                mLockHandle++;
                retHandle = mLockHandle;
                WifiLockData wifiLockData = new WifiLockData(lock, highPerformance, requesterName);
                mWiFiLockDataSet.put(mLockHandle, wifiLockData);
                if (highPerformance) {
                    mHighPerformanceWifiLockAcquireCount++;
                    mHighPerformanceWifiLockActiveCount++;
                } else {
                    mNormalWifiLockAcquireCount++;
                    mNormalWifiLockActiveCount++;
                }
            }

            if (highPerformance) {
                Log.d(METHOD_TAG + "Acquire high performance wifi lock: handle = " + retHandle
                        + " RequesterName = \"" + requesterName + "\" AcquireCount = "
                        + mHighPerformanceWifiLockAcquireCount + " ActiveCount = " + mHighPerformanceWifiLockActiveCount);
            } else {
                Log.d(METHOD_TAG + "Acquire normal wifi lock: handle = " + retHandle
                        + " RequesterName = \"" + requesterName + "\" AcquireCount = "
                        + mNormalWifiLockAcquireCount + " ActiveCount = " + mNormalWifiLockActiveCount);
            }
        }
        // Still 0 when the network is not LAN or there is no WifiManager.
        return retHandle;
    }

    /**
     * Remove Network power requirement.
     *
     * @param lockHandle (long) lock handle
     */
    public void removeNetworkPowerRequirement(long lockHandle) {
        WifiLockData wifiLockData;
        synchronized (mWiFiLockDataSet) {
            // Removing the entry first means a handle releases its lock only once. Unknown, 0 or
            // repeated handles change nothing.
            wifiLockData = mWiFiLockDataSet.remove(lockHandle);
        }
        if (wifiLockData != null) {
            WifiManager.WifiLock lock = wifiLockData.getWifiLock();
            if (lock != null) {
                // Released outside the monitor. The counters are then updated under it.
                lock.release();
                final boolean highPerformanceLock = wifiLockData.isHighPerformance();
                synchronized (mWiFiLockDataSet) {
                    if (highPerformanceLock) {
                        mHighPerformanceWifiLockReleaseCount++;
                        mHighPerformanceWifiLockActiveCount--;
                    } else {
                        mNormalWifiLockReleaseCount++;
                        mNormalWifiLockActiveCount--;
                    }
                }
            }
        }
    }

    /**
     * Write current list of network power requirements to debug log.
     */
    public void logNetworkPowerRequirementDataDetails() {
        StringBuilder logBuffer = new StringBuilder();
        logBuffer.append("NetworkPowerRequirement - Details of wifiLockDataSet: ");
        synchronized (mWiFiLockDataSet) {
            int wifiLockDataSetSize = mWiFiLockDataSet.size();
            logBuffer.append(" size = ").append(wifiLockDataSetSize).append(" [lockhandle name type] :");
            Set<Map.Entry<Long, WifiLockData>> entrySet = mWiFiLockDataSet.entrySet();
            for (Map.Entry<Long, WifiLockData> entry : entrySet) {
                logBuffer.append("[").append(entry.getKey());
                WifiLockData lockData = entry.getValue();
                logBuffer.append(" \"").append(lockData.getRequesterName()).append("\" ");

                // Each entry is written as "[handle "name" HighPerf]" or "[handle "name" Normal]".
                logBuffer.append(lockData.isHighPerformance() ? " HighPerf]" : " Normal] ");
            }
        }
        Log.d(logBuffer.toString());
    }

    /**
     * Get WiFi Lock usage data.
     *
     * @return (WifiLockUsageData) WiFi Lock usage data
     */
    public WifiLockUsageData getAndResetNetworkPowerRequirementUsageData() {
        final int highPerfWiFiLockActiveCount;
        final int normalWiFiLockActiveCount;
        final int highPerfWiFiLockAcquireCount;
        final int highPerfWiFiLockReleaseCount;
        final int normalWiFiLockAcquireCount;
        final int normalWiFiLockReleaseCount;
        // All six values are read under one monitor, so they form a consistent snapshot.
        synchronized (mWiFiLockDataSet) {
            highPerfWiFiLockActiveCount = mHighPerformanceWifiLockActiveCount;
            normalWiFiLockActiveCount = mNormalWifiLockActiveCount;
            highPerfWiFiLockAcquireCount = mHighPerformanceWifiLockAcquireCount;
            highPerfWiFiLockReleaseCount = mHighPerformanceWifiLockReleaseCount;
            normalWiFiLockAcquireCount = mNormalWifiLockAcquireCount;
            normalWiFiLockReleaseCount = mNormalWifiLockReleaseCount;

            // For example, 3 acquires and 1 release since the last report give 3 and 1, and the
            // next report then counts from 0 again.
            mHighPerformanceWifiLockAcquireCount = 0;
            mHighPerformanceWifiLockReleaseCount = 0;
            mNormalWifiLockAcquireCount = 0;
            mNormalWifiLockReleaseCount = 0;
        }
        return new WifiLockUsageData(highPerfWiFiLockActiveCount, highPerfWiFiLockAcquireCount, highPerfWiFiLockReleaseCount,
                normalWiFiLockActiveCount, normalWiFiLockAcquireCount, normalWiFiLockReleaseCount);
    }
}

/*
 * Immutable record that pairs an acquired WifiManager.WifiLock with its kind and the name of its
 * requester. All three values are set once in the constructor and are only read back through the
 * getters.
 */
package com.jaltatia.clientservices.base;

import android.net.wifi.WifiManager;

/**
 * A Wi-Fi lock taken for a network power requirement, with its kind and requester.
 */
public class WifiLockData {
    private final WifiManager.WifiLock mWifiLock;
    private final boolean mHighPerformance;
    private final String mRequesterName;

    /**
     * WifiLockData constructor.
     *
     * @param wifiLock the acquired lock
     * @param highPerformance true for a high performance lock
     * @param requesterName name of the requester
     */
    public WifiLockData(WifiManager.WifiLock wifiLock, boolean highPerformance, String requesterName) {
        mWifiLock = wifiLock;
        mHighPerformance = highPerformance;
        mRequesterName = requesterName;
    }

    /**
     * Returns the same lock object that was passed in, not a copy, so acting on this reference
     * acts on the held lock itself.
     */
    public WifiManager.WifiLock getWifiLock() {
        return mWifiLock;
    }

    public boolean isHighPerformance() {
        return mHighPerformance;
    }

    public String getRequesterName() {
        return mRequesterName;
    }
}

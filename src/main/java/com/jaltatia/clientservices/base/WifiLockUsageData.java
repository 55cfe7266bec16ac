/*
 * Immutable holder of one reporting period's Wi-Fi lock counters, split into high performance and
 * normal locks. For each kind it keeps a held-at-report snapshot plus the acquire and release
 * counts since the previous report. The constructor fixes all six values in a set parameter order,
 * and the getters only return them.
 */
package com.jaltatia.clientservices.base;

/**
 * Wi-Fi lock usage counters of one reporting period, as read by the core.
 */
public class WifiLockUsageData {
    private final int mHighPerformanceActiveCount;
    private final int mHighPerformanceAcquireCount;
    private final int mHighPerformanceReleaseCount;
    private final int mNormalActiveCount;
    private final int mNormalAcquireCount;
    private final int mNormalReleaseCount;

    /**
     * WifiLockUsageData constructor.
     *
     * @param highPerformanceActiveCount high performance locks held at report time
     * @param highPerformanceAcquireCount high performance acquires since the last report
     * @param highPerformanceReleaseCount high performance releases since the last report
     * @param normalActiveCount normal locks held at report time
     * @param normalAcquireCount normal acquires since the last report
     * @param normalReleaseCount normal releases since the last report
     */
    public WifiLockUsageData(int highPerformanceActiveCount, int highPerformanceAcquireCount,
            int highPerformanceReleaseCount, int normalActiveCount, int normalAcquireCount,
            int normalReleaseCount) {
        // Every parameter is an int, so swapping a high performance argument with a normal one at
        // a call site still compiles and silently mislabels the counts.
        mHighPerformanceActiveCount = highPerformanceActiveCount;
        mHighPerformanceAcquireCount = highPerformanceAcquireCount;
        mHighPerformanceReleaseCount = highPerformanceReleaseCount;
        mNormalActiveCount = normalActiveCount;
        mNormalAcquireCount = normalAcquireCount;
        mNormalReleaseCount = normalReleaseCount;
    }

    /**
     * A total across both kinds comes from adding the matching getters of the two groups. For
     * example, 2 high performance locks held plus 1 normal lock held gives 3 Wi-Fi locks held at
     * report time.
     */
    public int getHighPerformanceActiveCount() {
        return mHighPerformanceActiveCount;
    }

    public int getHighPerformanceAcquireCount() {
        return mHighPerformanceAcquireCount;
    }

    public int getHighPerformanceReleaseCount() {
        return mHighPerformanceReleaseCount;
    }

    public int getNormalActiveCount() {
        return mNormalActiveCount;
    }

    public int getNormalAcquireCount() {
        return mNormalAcquireCount;
    }

    public int getNormalReleaseCount() {
        return mNormalReleaseCount;
    }
}

/*
 * Immutable holder of one reporting period's wake lock counters. The constructor fixes all six
 * values and the getters only return them, so a report cannot change after it is read. The active
 * count is a snapshot taken at report time, while the other five values cover only the interval
 * since the previous report.
 */
package com.jaltatia.clientservices.base;

/**
 * Wake lock usage counters of one reporting period, as read by the core.
 */
public class WakeLockUsageData {
    private final int mActiveCount;
    private final int mAcquireCount;
    private final int mReleaseCount;
    private final int mActiveSegments;
    /**
     * Milliseconds, stored apart from the percent field and never checked against it. For example,
     * 30000 ms active in a 60 s period should match a percent value of 50, but the constructor
     * stores both values exactly as given.
     */
    private final int mCumulatedActiveTime;
    private final int mActiveTimeInPercent;

    /**
     * WakeLockUsageData constructor.
     *
     * @param activeCount wake locks held at report time
     * @param acquireCount acquires since the last report
     * @param releaseCount releases since the last report
     * @param activeSegments periods with at least one lock held since the last report
     * @param cumulatedActiveTime milliseconds with at least one lock held since the last report
     * @param activeTimeInPercent cumulatedActiveTime in percent of the time since the last report
     */
    public WakeLockUsageData(int activeCount, int acquireCount, int releaseCount, int activeSegments,
            int cumulatedActiveTime, int activeTimeInPercent) {
        mActiveCount = activeCount;
        mAcquireCount = acquireCount;
        mReleaseCount = releaseCount;
        mActiveSegments = activeSegments;
        mCumulatedActiveTime = cumulatedActiveTime;
        mActiveTimeInPercent = activeTimeInPercent;
    }

    public int getActiveCount() {
        return mActiveCount;
    }

    public int getAcquireCount() {
        return mAcquireCount;
    }

    public int getReleaseCount() {
        return mReleaseCount;
    }

    public int getActiveSegments() {
        return mActiveSegments;
    }

    public int getCumulatedActiveTime() {
        return mCumulatedActiveTime;
    }

    public int getActiveTimeInPercent() {
        return mActiveTimeInPercent;
    }
}

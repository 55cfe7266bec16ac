/*
 * Immutable value holding four alarm counters, fixed at construction and exposed through getters.
 */
package com.jaltatia.clientservices.base;

/**
 * Alarm usage counters of one reporting period, as read by the core.
 */
public class AlarmUsageData {
    private final int mActiveCount;
    private final int mSetCount;
    private final int mCancelCount;
    private final int mExpiredCount;

    /**
     * AlarmUsageData constructor.
     *
     * @param activeCount alarms armed at report time
     * @param setCount alarms set since the last report
     * @param cancelCount alarms cancelled since the last report
     * @param expiredCount alarms fired since the last report
     */
    public AlarmUsageData(int activeCount, int setCount, int cancelCount, int expiredCount) {
        // No checks are made and the counts are independent, so active need not equal set minus
        // cancelled minus expired, and negative values are kept as given. Example: (2, 5, 1, 3)
        // reads back as active 2, set 5, cancel 1 and expired 3.
        mActiveCount = activeCount;
        mSetCount = setCount;
        mCancelCount = cancelCount;
        mExpiredCount = expiredCount;
    }

    public int getActiveCount() {
        return mActiveCount;
    }

    public int getSetCount() {
        return mSetCount;
    }

    public int getCancelCount() {
        return mCancelCount;
    }

    public int getExpiredCount() {
        return mExpiredCount;
    }
}

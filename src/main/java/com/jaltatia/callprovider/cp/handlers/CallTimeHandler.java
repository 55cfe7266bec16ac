/*
 * Measures call duration with SystemClock.elapsedRealtime, a clock that keeps counting through
 * deep sleep and ignores wall-clock changes.
 */
package com.jaltatia.callprovider.cp.handlers;

import android.os.SystemClock;

/**
 * Times a call: from start() until stop(), or until now while it runs.
 */
public class CallTimeHandler {

    /**
     * -1 marks a time as unset; start clears the stop mark so that a restarted timer runs again.
     */
    private long mStartTime = -1;
    private long mStopTime = -1;

    /**
     * Starts timing anew.
     */
    public void start() {
        mStartTime = SystemClock.elapsedRealtime();
        mStopTime = -1;
    }

    /**
     * Stops timing; the time stays readable until the next start(). Does nothing when not started.
     */
    public void stop() {
        if (mStartTime != -1 && mStopTime == -1) {
            mStopTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * @return the call time in milliseconds, 0 before the first start()
     */
    public long getTime() {
        if (mStartTime == -1) {
            return 0;
        }
        // Example: a start at 10000 and a stop at 75000 give 65000; with no stop yet, the same
        // start read at 40000 gives 30000.
        long end = mStopTime != -1 ? mStopTime : SystemClock.elapsedRealtime();
        return end - mStartTime;
    }
}

/*
 * Shares one reference-counted partial CPU wake lock among callers, handing each caller a numeric
 * handle that is mapped to its requester name. acquireWakeLock and releaseWakeLock adjust the
 * active, acquire and release counters and time active periods. A period starts when the active
 * count goes from 0 to 1 and ends when it returns to 0. getAndResetWakeLockUsageData reports the
 * counters and the active time since the last report, then resets them. All state is static, and
 * every method except isHeld synchronizes on the class, so acquire and release calls are expected
 * to come in pairs per handle.
 */
package com.jaltatia.clientservices.base;

import android.content.Context;
import android.os.PowerManager;

import com.jaltatia.clientservices.client.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This is a helper class to manage cpu wake lock data.
 *
 */
public class CpuWakeLock {
    private static final boolean DEBUG_WAKE = false;

    /**
     * CpuWakeLock constructor.
     */
    private CpuWakeLock() {
        // Avoid instantiation
    }

    /**
     * Created lazily on the first acquire or release, and stays null while App has no context.
     */
    private static PowerManager.WakeLock mWakeLock;
    /**
     * Last handle issued. It is incremented on each acquire and skips 0, so a returned handle is
     * never 0.
     */
    private static long mWakeLockHandle = 0;

    /**
     * Maps each handle not yet released to its requester name. It is used only for warnings and
     * for the details log.
     */
    private static final Map<Long, String> mCpuWakeLockSet = new HashMap<>();

    /**
     * Active count is acquires minus releases overall, while the acquire and release counts cover
     * only the time since the last usage report.
     */
    private static int mActiveWakeLockCount = 0;
    private static int mAcquireCount = 0;
    private static int mReleaseCount = 0;

    /**
     * Active-period timing: the start of the current period in epoch milliseconds (0 when none is
     * running), the time of the last report, the milliseconds of finished periods, and the number
     * of periods started since the last report.
     */
    private static long mOMLockActiveStartTime = 0;
    private static long mOMLastReportTime = 0;
    private static int mOMLockActiveCumulatedTime = 0;
    private static int mOMLockActiveSegmentCounts = 0;

    /**
     * Set wake lock.
     */
    private static void setWakeLock() {
        // With no context, nothing is created and mWakeLock stays null.
        final Context context = App.getContext();
        if (mWakeLock == null && context != null) {
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HttpWakeLock");
            // Because the lock is reference counted, each acquire needs its own release before the
            // CPU lock is dropped. For example, two acquires and one release still hold it.
            mWakeLock.setReferenceCounted(true);
        }
    }

    /**
     * Acquire cpu wake lock.
     *
     * @param requesterName the name of the wake lock requester app components
     * @return the wake lock handle, never 0
     */
    public synchronized static long acquireWakeLock(String requesterName) {
        long wakeLockHandle;

        if (mWakeLock == null) {
            setWakeLock();
        }

        // Acquired with no timeout, so it is held until a matching release.
        mWakeLock.acquire();
        mWakeLockHandle = mWakeLockHandle + 1;
        // Only reached after the counter wraps through negative values back to 0. Bumping it to 1
        // keeps 0 out of use as a handle.
        if (mWakeLockHandle == 0) {
            mWakeLockHandle = mWakeLockHandle + 1;
        }
        wakeLockHandle = mWakeLockHandle;

        mCpuWakeLockSet.put(wakeLockHandle, requesterName);

        mActiveWakeLockCount++;
        mAcquireCount++;

        // Going from no active locks to one starts a new active period and counts it as one
        // segment.
        if (mActiveWakeLockCount == 1) {
            long currentTime = System.currentTimeMillis();
            mOMLockActiveStartTime = currentTime;
            mOMLockActiveSegmentCounts++;
        }

        return wakeLockHandle;
    }

    /**
     * Release cpu wake lock.
     *
     * @param wakeLockHandle the wake lock handle that is to be released.
     */
    public synchronized static void releaseWakeLock(long wakeLockHandle) {
        if (mWakeLock == null) {
            setWakeLock();
        }

        mActiveWakeLockCount--;
        mReleaseCount++;

        // A reference-counted wake lock throws if it is released more times than it was acquired,
        // so the release happens only while the lock is still held.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        // An unknown or repeated handle only logs a warning. The counters and the system lock have
        // already been adjusted above by then.
        String requesterName = mCpuWakeLockSet.remove(wakeLockHandle);
        if (requesterName == null) {
            Log.w("Release cpu wakelock : WARNING: wakeLockHandle [" + wakeLockHandle
                    + "] is not recorded");
        } else {
            if (requesterName.isEmpty()) {
                Log.w("Release cpu wakelock : WARNING: wakeLockHandle [" + wakeLockHandle
                        + "] has empty requesterName");
            }
        }

        // Once no wake lock is active, add the finished active period to the cumulated time.

        if (mActiveWakeLockCount == 0) {
            // The elapsed milliseconds are narrowed to int. For example, a period that started at
            // 1,000 and ends at 4,500 adds 3,500.
            long currentTime = System.currentTimeMillis();
            int wakeLockDuration = (int) (currentTime - mOMLockActiveStartTime);
            mOMLockActiveStartTime = 0;
            mOMLockActiveCumulatedTime += wakeLockDuration;
        }

    }

    /**
     * Not synchronized. It reports the system lock state, and false before any lock has been
     * created.
     */
    public static boolean isHeld() {
        if (mWakeLock == null) {
            return false;
        }
        return mWakeLock.isHeld();
    }

    /**
     * Logs every outstanding handle and its requester in one debug line, in HashMap iteration
     * order.
     */
    public static synchronized void logCpuWakeLockDataDetails() {
        StringBuilder logBuffer = new StringBuilder();
        logBuffer.append("CpuWakeLock - Details of cpuWakeLockSet: ");

        int cpuWakeLockSetSize = mCpuWakeLockSet.size();
        logBuffer.append(" size = ").append(cpuWakeLockSetSize).append(" [lockhandle name] :");

        Set<Map.Entry<Long, String>> entrySet = mCpuWakeLockSet.entrySet();
        for (Map.Entry<Long, String> entry : entrySet) {
            logBuffer.append("[").append(entry.getKey());
            String requesterName = entry.getValue();
            logBuffer.append(" \"").append(requesterName).append("\"] ");
        }
        Log.d(logBuffer.toString());
    }

    /**
     * Get and reset cpu wake lock usage data.
     *
     * @return the cpu wake lock usage data
     */
    public synchronized static WakeLockUsageData getAndResetWakeLockUsageData() {
        // The active count is reported but not reset, because those locks are still held.
        int nActiveCount = mActiveWakeLockCount;
        int nAcquireCount = mAcquireCount;
        int nReleaseCount = mReleaseCount;
        mAcquireCount = 0;
        mReleaseCount = 0;

        final long currentTime = System.currentTimeMillis();

        int nActiveSegments;
        int nCumulatedActiveTime;

        // While a period is still running, the time it has run so far is reported now and its
        // start moves to now, so the next report counts only later time. The running period also
        // becomes the first segment of the next report.
        if (mActiveWakeLockCount > 0) {
            int wakeLockDuration = (int) (currentTime - mOMLockActiveStartTime);
            mOMLockActiveStartTime = currentTime;
            nCumulatedActiveTime = mOMLockActiveCumulatedTime + wakeLockDuration;
            // a lock is still active, so the next period starts with one segment
            nActiveSegments = mOMLockActiveSegmentCounts;
            mOMLockActiveSegmentCounts = 1;
        } else {
            nCumulatedActiveTime = mOMLockActiveCumulatedTime;
            nActiveSegments = mOMLockActiveSegmentCounts;
            mOMLockActiveSegmentCounts = 0;
        }

        int nOMElapsedTime;
        // The first report has no earlier time to measure from, so elapsed time stays 0 and the
        // percentage stays 0.
        if (mOMLastReportTime != 0) {
            nOMElapsedTime = (int) (currentTime - mOMLastReportTime);
        } else {
            nOMElapsedTime = 0;
        }

        int nActiveTimeInPercent = 0;
        if (nOMElapsedTime != 0) {
            // The multiply is done in long to avoid int overflow. For example, 30,000 ms active
            // over 120,000 ms elapsed gives 25.
            nActiveTimeInPercent = (int) ((nCumulatedActiveTime * 100L) / nOMElapsedTime);
        }

        mOMLastReportTime = currentTime;
        mOMLockActiveCumulatedTime = 0;

        return new WakeLockUsageData(nActiveCount, nAcquireCount, nReleaseCount,
                nActiveSegments, nCumulatedActiveTime, nActiveTimeInPercent);
    }
}

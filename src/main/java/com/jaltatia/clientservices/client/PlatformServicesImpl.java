package com.jaltatia.clientservices.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import com.jaltatia.clientservices.base.AlarmUsageData;
import com.jaltatia.clientservices.base.WakeLockUsageData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Implementation of the platform service handler.
 */
class PlatformServicesImpl implements PlatformServices {

// Log tag
private static final String TAG = PlatformServicesImpl.class.getSimpleName();
private static final boolean DEBUG_WAKE = false;
protected static final int DEFAULT_WAKE_LOCK_RELEASE_DELAY = 25; //ms
protected Context mAppContext = null;
/**
 * Only handles in this map are live; onAlarmFired and cancelAlarm both remove from it, so at most
 * one of them returns a handle to mAlarmHandlePool.
 */
protected Map<Long, PendingIntent> mArmedIntents = new HashMap<Long, PendingIntent>();
protected List<PendingIntent> mPendingIntentPool = new ArrayList<PendingIntent>();
protected Queue<Long> mAlarmHandlePool = new LinkedList<Long>();
protected AlarmManager mAlarmMgr = null;
protected PlatformServicesBroadcastReceiver mReceiver = null;
protected String mAlarmNameBase = null;
private static final String ALARM_ACTION_NAME = "JaltatiaClientServices.PLATFORM_SERVICES_ALARM";

// Native methods
private native void alarmExpiryCallback(long alarmHandle, long wakeLockHandle);

protected long mWakeLockHandle = 0;
protected int mAcquiredWakeLocks = 0; //number of acquired wakelocks so far

/**
 * Counters used to provide usage data for wakeLock acquire and release
 */
protected int mAcquireCount = 0;
protected int mReleaseCount = 0;

protected PowerManager.WakeLock mWakeLock = null;
protected int mWakeLockReleaseDelay = DEFAULT_WAKE_LOCK_RELEASE_DELAY;
/**
 * The no-argument Handler binds to the Looper of the constructing thread, so construction must
 * happen on a thread that has one; delayed releases run there.
 */
protected final Handler mHandler = new Handler();

// Counters used to provide usage data for alarms
protected int mActiveAlarmCount = 0;
protected int mSetAlarmCount = 0;
protected int mCancelAlarmCount = 0;
protected int mAlarmExpiredCount = 0;

// Map to contain records on wakelocks not yet released.
// Holds debug information of each wakelock held: key - id; value - requester name
private static final Map<Long, String> mWakeLockSet = new HashMap<Long, String>();

/**
 * Store the elapsed time for object management O: wake locks
 * when the last lock is released, the duration and cumulated
 */
private static long mOMLockActiveStartTime = 0; // time from System.currentTimeMillis when activation occurred.
private static long mOMLastReportTime = 0; // currentTimeMillis time when last report was done.
                                               // CumulatedTime and elapsed Time are based on this value

private static int mOMLockActiveCumulatedTime = 0;
private static int mOMLockActiveSegmentCounts = 0;

/**
 * Creates a new PlatformServicesImpl
 * @param appContext the application context
 */
public PlatformServicesImpl(Context appContext) {
        PowerManager pwrMgr = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        mAppContext = appContext;
        mWakeLock = pwrMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlatformServicesImpl");

        mAlarmMgr = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
        mReceiver = new PlatformServicesBroadcastReceiver();
        mAlarmNameBase = mAppContext.getPackageName()+"."+
           ALARM_ACTION_NAME;
}


/**
 * Retrieves the application-unique milliseconds elapsed realtime.
 * @return application-unique milliseconds elapsed realtime
 */
public long getTime()
{
   return SystemClock.elapsedRealtime();
}

/**
 * Creates a PendingIntent for the specified alarmHandle
 * @param alarmHandle the alarm handle
 * @return the PendingIntent for the specified alarm handle
 */
protected PendingIntent createPendingIntent(long alarmHandle)
{
   String alarmAction = mAlarmNameBase + "." + alarmHandle;
   // The action must match the filter the receiver is registered with
   Intent intent = new Intent(alarmAction);
   intent.setPackage(mAppContext.getPackageName());
   intent.putExtra("alarmHandle", alarmHandle);
   int intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
   // The action carries the handle so each alarm gets its own PendingIntent; with request code 0
   // for all, equal actions would resolve to one shared PendingIntent.
   intentFlag |= PendingIntent.FLAG_IMMUTABLE;
   PendingIntent pendingIntent = PendingIntent.getBroadcast(mAppContext, 0, intent, intentFlag);
   // RECEIVER_NOT_EXPORTED exists from API 33; it keeps the receiver from taking broadcasts sent
   // by other apps.
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Each new handle registers the same receiver for one more action; registrations live until
      // cleanup unregisters it.
      mAppContext.registerReceiver(mReceiver, new IntentFilter(alarmAction), Context.RECEIVER_NOT_EXPORTED);
   } else {
      mAppContext.registerReceiver(mReceiver, new IntentFilter(alarmAction));
   }
   return pendingIntent;
}

/**
 * Removes the pending intent from the armed queue
 * @param alarmHandle the alarm handle
 * @return if success, the pendingintent which is removed. null otherwise
 */
protected PendingIntent removeAlarm(long alarmHandle)
{
   return mArmedIntents.remove(alarmHandle);
}

    /**
     * The callback method when the alarm is fired. This method is invoked by OnReceiver.
     * @param alarmHandle the alarm handle
     */
public void onAlarmFired(long alarmHandle)
{
   boolean triggerCallback = false;
   synchronized(this) {
      PendingIntent pendingIntent = removeAlarm(alarmHandle);

      // A late or already cancelled alarm finds no entry; it is only counted, and its handle is
      // not pooled twice.
      if (pendingIntent != null) {
         // Only call native when alarm in pool
         mAlarmHandlePool.add(alarmHandle);
         triggerCallback = true;
         --mActiveAlarmCount;
      }
      ++mAlarmExpiredCount;
   } // end of synchronized
   if (triggerCallback) {
      // The CPU is held awake for the callback; the handle stays recorded until releaseWakeLock
      // gets it.
      long wakeLockHandle = getWakeLock("onAlarmFired");
      // Call native only we actually have an alarm fired.
      // Must Not call native in  synchronization block, otherwise deadlock
      alarmExpiryCallback(alarmHandle, wakeLockHandle);
   }
}

/**
 * Cancels the specified Alarm.
 * @param alarmHandle the alarm handle
 */
public void cancelAlarm(long alarmHandle)
{
   PendingIntent pendingIntent = null;
   synchronized(this) {
      pendingIntent = removeAlarm(alarmHandle);
   } // end of synchronized
   if (pendingIntent != null) {
      // The handle is pooled only after cancel returns; pooling it first would let a concurrent
      // setAlarm rearm this PendingIntent, and the cancel would then kill the new alarm.
      mAlarmMgr.cancel(pendingIntent);
   }
   synchronized(this) {
      if (pendingIntent != null) {
         mAlarmHandlePool.add(alarmHandle);
         --mActiveAlarmCount;
      }
      // Even if pending intent is not found, we still want to record cancel in debug
       ++mCancelAlarmCount;
   } // end of synchronized
}


/**
 * Returns 0 when the receiver is gone after cleanup; real handles start at 1.
 */
public long setAlarm(long delayMS)
{
   long alarmHandle = 0;
   PendingIntent pendingIntent = null;
   synchronized(this) {
      // must use broadcast receiver
      if (mReceiver != null) {
         if (!mAlarmHandlePool.isEmpty())  {
            alarmHandle = mAlarmHandlePool.remove();
            // Handle n always maps to pool index n - 1.
            pendingIntent = mPendingIntentPool.get((int)alarmHandle - 1);
         }
         else {
            // Example: with 2 intents pooled the new handle is 3, stored at index 2.
            alarmHandle = mPendingIntentPool.size() + 1;
            pendingIntent = createPendingIntent(alarmHandle);
            // this assumes we have len -1 items in the list
            mPendingIntentPool.add((int)alarmHandle - 1, pendingIntent);
         }
         mArmedIntents.put(alarmHandle,  pendingIntent);
         ++mSetAlarmCount;
         ++mActiveAlarmCount;
      }
   } // end of synchronized
   /*
    * done outside  the synchronized block
    * not good practice to hold the lock
    * when calling into the set which will grab framework locks
    */
    if (pendingIntent != null) {
       mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMS, pendingIntent);
    }
    return alarmHandle;
}

/**
 * Retrieves and resets the PlatformServices alarms data counters.
 *
 * @return an AlarmUsageData object holding the Timers usage data counters.
 */
public AlarmUsageData getAndResetAlarmUsageData()
{
   int nSetAlarm;
   int nCancelAlarm;
   int nAlarmExpired;

   synchronized(this) {
      nSetAlarm = mSetAlarmCount;
      nCancelAlarm = mCancelAlarmCount;
      nAlarmExpired = mAlarmExpiredCount;
      mSetAlarmCount = 0;
      mCancelAlarmCount = 0;
      mAlarmExpiredCount = 0;
   } // synchronized

   // The active count is a level, not a rate, so it is reported but never reset.
   return new AlarmUsageData(mActiveAlarmCount, nSetAlarm, nCancelAlarm, nAlarmExpired);
}

    /**
     * Decrements the acquired WakeLock count by one.
     * Also update the corresponding counter for usage statistics
     * @return the acquired WakeLock count.
     */
public synchronized int decAcquiredWakeLockCount() {
    mReleaseCount++;
    return --mAcquiredWakeLocks;
}


public synchronized int incAcquiredWakeLockCount() {
    mAcquireCount++;
    return ++mAcquiredWakeLocks;
}


    @Override
public synchronized void releaseWakeLock(long wakeLockHandle)
{
    String requesterName = mWakeLockSet.remove(wakeLockHandle);
    if (requesterName == null) {
        // Simple check if this handle was already released or not recorded
        Log.w("Release Platform wakelock : WARNING: wakeLockHandle ["+wakeLockHandle+"] is not recorded");
    } else if (requesterName.isEmpty()) {
        // Simple check for empty requester name string
        Log.w("Release Platform wakelock : WARNING: wakeLockHandle ["+wakeLockHandle+"] has empty requesterName");
    }
    if(mWakeLock != null) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    mWakeLock.release();
                    // The count drops only after release succeeds, so a failed release leaves the
                    // counter and timing untouched. The timing is kept under the same lock as
                    // getWakeLock and the usage report.
                    synchronized (PlatformServicesImpl.this) {
                        int    nWakeLocksHeld = decAcquiredWakeLockCount();
                        if (nWakeLocksHeld == 0) {
                            long currentTime = System.currentTimeMillis();
                            // Example: held from 1000 to 1300 ms adds 300 ms to the cumulated time.
                            int  wakeLockDuration = (int) (currentTime-mOMLockActiveStartTime);
                            mOMLockActiveStartTime = 0;
                            mOMLockActiveCumulatedTime += wakeLockDuration;
                        }
                    }
                } catch (RuntimeException e) {
                    Log.e("PlatformServicesImplAttempt to release WakeLock that was not acquired");
                }
            }
        };
        // The release is deferred by mWakeLockReleaseDelay (default 25 ms), so the CPU stays awake
        // that much longer and a quick reacquire reuses the held lock.
        mHandler.postDelayed(r, mWakeLockReleaseDelay);
    }
}

/**
 * Logs the platform CPU wakelock data details
 */
@Override
public synchronized void logPlatformCpuWakeLockDataDetails()
{
    // First log content of mWakeLockSet
    StringBuilder logBuffer = new StringBuilder();
    logBuffer.append("PlatformWakeLock - Details of platform wakeLockSet: ");
    int wakeLockSetSize =  mWakeLockSet.size();
    logBuffer.append(" size = ").append(wakeLockSetSize).append(" [lockhandle name] :");
    Set<Map.Entry<Long,String>> entrySet = mWakeLockSet.entrySet();
    for (Map.Entry<Long,String> entry : entrySet) {
        logBuffer.append("[").append(entry.getKey());
        String requesterName = entry.getValue();
        logBuffer.append(" \"").append(requesterName).append("\"] ");
    }
    Log.d(logBuffer.toString());
}

        @Override
public synchronized long getWakeLock(String requesterName)
{
    // Handles only grow; wrapping past the largest long skips 0, the value the receiver and
    // setAlarm use for no handle.
    mWakeLockHandle++;
    if (mWakeLockHandle == 0) {
        // skip zero to avoid ambiguity later.
        ++mWakeLockHandle;
    }
    long wakeLockHandle = mWakeLockHandle;
    // A PowerManager wake lock is reference counted by default, so every acquire needs its own
    // release.
    mWakeLock.acquire();

    // Add requesterName as value to wakelocks map
    mWakeLockSet.put(wakeLockHandle, requesterName);

    int nWakeLocksHeld = incAcquiredWakeLockCount();
    long currentTime = System.currentTimeMillis();

    // Timing starts only on the first of nested acquires, which begins one active segment.
    if (nWakeLocksHeld == 1) {
        mOMLockActiveStartTime = currentTime;
        ++mOMLockActiveSegmentCounts;
    }
        return wakeLockHandle;
}

    /**
     * Set the wake lock release delay value in milliseconds
     *
     * @param delayMS - delay value in mS
     */
@Override
public synchronized void setWakeLockReleaseDelay (int delayMS)
{
   mWakeLockReleaseDelay = delayMS;
}

    public void reportDelays(long beforeReleaseWakeLock, long selectDiff, long afterSelect, long getWakeLockDiff)
{
        Log.d("reportDelays ["+beforeReleaseWakeLock+", "+selectDiff+", "+afterSelect+", "+getWakeLockDiff+"]");
}

    public boolean isHeld() {
        if (mWakeLock == null) {
            return false;
        }
        return mWakeLock.isHeld();
    }


/**
 * @return the data on PlatformServices wake lock usage, and reset the counters
 */
@Override
public synchronized WakeLockUsageData getAndResetWakeLockUsageData() {
   int nAcquireCount = mAcquireCount;
   int nReleaseCount = mReleaseCount;

   mAcquireCount = 0;
   mReleaseCount = 0;

   long      currentTime = System.currentTimeMillis();

   int       nCumulatedActiveTime;
   int       nActiveTimeInPercent;
   int       nActiveSegments;

   if (mAcquiredWakeLocks > 0) {
      // must compute the active period because it has not been yet released
      int  wakeLockDuration = (int) (currentTime-mOMLockActiveStartTime);
      // A lock still held is split at the report: time so far is counted now, the rest goes to the
      // next report, which starts with that one open segment.
      mOMLockActiveStartTime = currentTime;
      nCumulatedActiveTime = mOMLockActiveCumulatedTime + wakeLockDuration;
      nActiveSegments = mOMLockActiveSegmentCounts;
      mOMLockActiveSegmentCounts = 1;
   }
   else {
      // There is no active period to compute
      nCumulatedActiveTime = mOMLockActiveCumulatedTime;
      nActiveSegments = mOMLockActiveSegmentCounts;
      mOMLockActiveSegmentCounts = 0;
   }
   int        nOMElapsedTime;
   // The first report has no base time, so it reports 0 elapsed and 0 percent.
   if (mOMLastReportTime != 0) {
      nOMElapsedTime = (int) (currentTime-mOMLastReportTime);
   }
   else {
      // No report has been done yet
      nOMElapsedTime = 0;
   }

   if (nOMElapsedTime != 0) {
      // Example: 1500 ms active over 6000 ms elapsed gives 25.
      nActiveTimeInPercent = (int) ((nCumulatedActiveTime*100L) / nOMElapsedTime);
   }
   else {
      nActiveTimeInPercent = 0;
   }
   mOMLastReportTime = currentTime;
   mOMLockActiveCumulatedTime = 0;

   return new WakeLockUsageData(mAcquiredWakeLocks, nAcquireCount, nReleaseCount,
         nActiveSegments, nCumulatedActiveTime, nActiveTimeInPercent);
}

/**
 * This method is called when the PlatformServices is stopped.
 * Unregisters the alarm broadcast receiver.
 */
@Override
public synchronized void cleanup()
{
   if (mReceiver != null) {
      // The receiver is registered with the first alarm's intent; before that there is none to remove.
      if (!mPendingIntentPool.isEmpty()) {
         mAppContext.unregisterReceiver(mReceiver);
      }
      // Clearing the receiver makes later setAlarm calls return 0 without arming anything.
      mReceiver = null;
   }
}


/**
 * The PlatformServicesBroadcastReceiver is used to handle AlarmManager broadcasts.
 * It passes control to the OnAlarmFired method.
 */
protected class PlatformServicesBroadcastReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      // A missing extra yields 0, which is never armed, so onAlarmFired only counts it.
      long alarmHandle = intent.getLongExtra("alarmHandle", 0);
      onAlarmFired(alarmHandle);
   }
}


}

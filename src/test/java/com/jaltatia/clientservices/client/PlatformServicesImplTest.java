/*
 * Exercises the alarms and wake locks the core schedules through PlatformServicesImpl, with
 * Robolectric's alarm manager set to auto-schedule so advancing the main looper fires due alarms.
 * The shadow extracted from the service records which alarm handles reached the core and whether a
 * wake lock was held then. Usage figures are read through getAndReset calls, so each report covers
 * only the time since the one before. Time moves only through idleFor on the main looper, so every
 * millisecond figure asserted is exact.
 */
package com.jaltatia.clientservices.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.jaltatia.clientservices.base.AlarmUsageData;
import com.jaltatia.clientservices.base.WakeLockUsageData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** C19: the core's alarms and wake locks through PlatformServicesImpl, as the core calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformServicesImplTest {

    private Application mApp;
    private PlatformServicesImpl mServices;
    private ShadowPlatformServicesImpl mCore;

    @Before
    public void setUp() {
        // The flag is static on the shadow, which is why tearDown switches it back off.
        ShadowAlarmManager.setAutoSchedule(true);
        mApp = RuntimeEnvironment.getApplication();
        mServices = new PlatformServicesImpl(mApp);
        // The shadow of this very instance, which records what reached the core.
        mCore = Shadow.extract(mServices);
        // the wake lock figures are kept per process: a first report sets the baseline
        mServices.getAndResetWakeLockUsageData();
    }

    @After
    public void tearDown() {
        ShadowAlarmManager.setAutoSchedule(false);
    }

    @Test
    public void alarmReachesTheCoreWithAWakeLockReleasedAfterTheDelay() {
        mServices.setWakeLockReleaseDelay(40);
        // Delays count from now: the first alarm is due at 1000 ms, the second at 3000 ms, and the
        // second is cancelled before then.
        long first = mServices.setAlarm(1000);
        long second = mServices.setAlarm(3000);
        mServices.cancelAlarm(second);

        // 999 ms is one short of due, so nothing may fire yet; the next 1 ms brings the first
        // alarm exactly at 1000.
        shadowOf(mApp.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(mCore.getFiredAlarms().isEmpty());
        shadowOf(mApp.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Collections.singletonList(first), mCore.getFiredAlarms());
        // The alarm's wake lock was already held when the core was called.
        assertEquals(Collections.singletonList(true), mCore.getHeldWhenFired());
        // the core released it at once; the platform lock goes after the delay
        assertTrue(mServices.isHeld());
        // Exactly the 40 ms delay set above passes before the platform lock is released.
        shadowOf(mApp.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertFalse(mServices.isHeld());

        // Well past 3000 ms: the cancelled alarm never fires.
        shadowOf(mApp.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Collections.singletonList(first), mCore.getFiredAlarms());

        AlarmUsageData alarms = mServices.getAndResetAlarmUsageData();
        // 0 active (one expired, one cancelled), 2 set, 1 cancelled, 1 expired.
        assertEquals(Arrays.asList(0, 2, 1, 1), Arrays.asList(alarms.getActiveCount(),
                alarms.getSetCount(), alarms.getCancelCount(), alarms.getExpiredCount()));
        WakeLockUsageData locks = mServices.getAndResetWakeLockUsageData();
        // One acquire and one release of the alarm's lock in a single segment held 40 ms, the
        // release delay, because firing took no looper time.
        assertEquals(Arrays.asList(0, 1, 1, 1, 40), Arrays.asList(locks.getActiveCount(),
                locks.getAcquireCount(), locks.getReleaseCount(), locks.getActiveSegments(),
                locks.getCumulatedActiveTime()));
    }

    @Test
    public void activeAlarmsCountOnlyArmedOnesAndHandlesAreReused() {
        // A repeated cancel and a cancel of unknown handle 77 leave the active count at 0, never
        // below.
        long first = mServices.setAlarm(100);
        mServices.cancelAlarm(first);
        mServices.cancelAlarm(first);
        mServices.cancelAlarm(77);
        assertEquals(0, mServices.getAndResetAlarmUsageData().getActiveCount());

        // the cancelled handle and its intent serve the next alarm, which still fires
        assertEquals(first, mServices.setAlarm(100));
        // Exactly the 100 ms the reused alarm needs.
        shadowOf(mApp.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Collections.singletonList(first), mCore.getFiredAlarms());
        // a late broadcast for a handle no longer armed is counted only
        mServices.onAlarmFired(first);
        // The core's list is unchanged by the late broadcast.
        assertEquals(Collections.singletonList(first), mCore.getFiredAlarms());
        AlarmUsageData alarms = mServices.getAndResetAlarmUsageData();
        assertEquals(0, alarms.getActiveCount());
        // Two expirations: the real firing plus the late broadcast.
        assertEquals(2, alarms.getExpiredCount());
    }

    @Test
    public void wakeLocksNestAndAReportSplitsAnOpenPeriod() {
        // With no delay, releasing the last lock drops the platform lock at once.
        mServices.setWakeLockReleaseDelay(0);
        // a is taken at 0 ms, b at 100 ms, and a is released at 100 ms, so b keeps the platform
        // lock through 300 ms.
        long a = mServices.getWakeLock("a");
        shadowOf(mApp.getMainLooper()).idleFor(Duration.ofMillis(100));
        long b = mServices.getWakeLock("b");
        mServices.releaseWakeLock(a);
        shadowOf(mApp.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(mServices.isHeld());

        WakeLockUsageData open = mServices.getAndResetWakeLockUsageData();
        // One lock still held, 2 acquires, 1 release, one unbroken segment, held the full 300 ms
        // since the setUp baseline, so 100 %.
        assertEquals(Arrays.asList(1, 2, 1, 1, 300, 100), Arrays.asList(open.getActiveCount(),
                open.getAcquireCount(), open.getReleaseCount(), open.getActiveSegments(),
                open.getCumulatedActiveTime(), open.getActiveTimeInPercent()));

        shadowOf(mApp.getMainLooper()).idleFor(Duration.ofMillis(100));
        // b is released at 400 ms; the second release of the same handle is ignored, leaving the
        // release count at 1.
        mServices.releaseWakeLock(b);
        mServices.releaseWakeLock(b);
        shadowOf(mApp.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(mServices.isHeld());
        WakeLockUsageData closed = mServices.getAndResetWakeLockUsageData();
        // The open segment carried into this report held 100 ms of the 400 ms since the last
        // report, giving 25 %.
        assertEquals(Arrays.asList(0, 0, 1, 1, 100, 25), Arrays.asList(closed.getActiveCount(),
                closed.getAcquireCount(), closed.getReleaseCount(), closed.getActiveSegments(),
                closed.getCumulatedActiveTime(), closed.getActiveTimeInPercent()));
    }

    @Test
    public void afterCleanupNoAlarmReachesTheCore() {
        // Another instance's cleanup comes first; then this instance's cleanup must stop its own
        // pending alarm.
        new PlatformServicesImpl(mApp).cleanup();
        mServices.setAlarm(100);
        mServices.cleanup();
        // 0 is the handle returned once the service no longer accepts alarms.
        assertEquals(0, mServices.setAlarm(100));
        shadowOf(mApp.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(mCore.getFiredAlarms().isEmpty());
    }
}

/*
 * Drives CpuWakeLock through two overlapping handles on Robolectric's main-looper clock. It checks
 * that the lock stays held while any handle is open, and it checks the usage counters the lock
 * hands back. setUp clears the counters first, so the figures count only this test's acquires and
 * releases, and the time window starts at that reset.
 */
package com.jaltatia.clientservices.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/** C19: the shared CPU wake lock the SDK's own components take, with its usage data. */
@RunWith(RobolectricTestRunner.class)
public class CpuWakeLockTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        App.set(app);
        CpuWakeLock.getAndResetWakeLockUsageData();
    }

    @After
    public void tearDown() {
        App.release();
    }

    @Test
    public void lockIsHeldUntilEveryHandleIsReleased() {
        long http = CpuWakeLock.acquireWakeLock("http");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        long download = CpuWakeLock.acquireWakeLock("download");
        assertNotEquals(http, download);

        CpuWakeLock.releaseWakeLock(http);
        assertTrue(CpuWakeLock.isHeld());
        // The lock is held in one unbroken segment from the first acquire to the release below,
        // which is 200 + 300 = 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        CpuWakeLock.releaseWakeLock(download);
        assertFalse(CpuWakeLock.isHeld());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WakeLockUsageData usage = CpuWakeLock.getAndResetWakeLockUsageData();
        // No handle is still active, there were two acquires and two releases, and one segment of
        // 500 ms was held. 500 of the 1000 ms since the reset gives 50 percent.
        assertEquals(Arrays.asList(0, 2, 2, 1, 500, 50), Arrays.asList(usage.getActiveCount(),
                usage.getAcquireCount(), usage.getReleaseCount(), usage.getActiveSegments(),
                usage.getCumulatedActiveTime(), usage.getActiveTimeInPercent()));
    }
}

/*
 * Covers the engine's life cycle, its alarms and wake locks, and the static logging path shared by
 * Logger and messages from the native side. Alarm firing and wake lock release run on the main
 * looper, so the tests move its clock with idleFor to reach each deadline. The log provider and
 * the log level are static on MediaServicesInstance, so they outlive a single test unless tearDown
 * puts them back.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.jaltatia.clientservices.provider.media.MediaConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** C5 the engine and its interfaces; C19 its alarms and wake locks; C21 media.Logger. */
@RunWith(RobolectricTestRunner.class)
public class MediaServicesInstanceTest {

    private Application mApp;
    private MediaServicesInstance mEngine;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        MediaConfiguration config = new MediaConfiguration();
        mEngine = new MediaServicesInstance(mApp, config.getVoIPConfigurationAudio(),
                config.getVoIPConfigurationVideo(), Looper.getMainLooper());
    }

    @After
    public void tearDown() {
        MediaServicesInstance.setLogProvider(null);
        MediaServicesInstance.setLogLevel(LogLevel.ERROR);
    }

    @Test
    public void createsAndClosesTheEngineWithItsInterfaces() {
        // getNativeMediaEngine returns a nonzero handle while the engine is open and zero after
        // close.
        assertNotEquals(0, mEngine.getNativeMediaEngine());
        assertNotNull(mEngine.getAudioInterface());
        assertNotNull(mEngine.getVideoInterface());
        assertNotNull(mEngine.getDeviceInterface());
        assertEquals(AudioDevice.Type.HANDSET, mEngine.getAudioInterface().getActiveDevice().getType());

        mEngine.close();

        assertEquals(0, mEngine.getNativeMediaEngine());
        // The audio interface is shut down with the engine and answers its defaults.
        assertEquals(null, mEngine.getAudioInterface().getDevices());
    }

    @Test
    public void anAlarmFiresTheEngineCallbackWithAWakeLockThatIsReleasedAfterTheDelay() {
        // Auto-scheduling makes the alarm shadow fire due alarms as looper time passes.
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // The first argument is the delay in milliseconds, and the second is a token handed back
        // when the alarm fires. Each call returns a distinct id, which cancelAlarm takes.
        long first = mEngine.setAlarm(1000, 41);
        long second = mEngine.setAlarm(2000, 42);
        assertNotEquals(first, second);
        assertEquals(2, alarms.getScheduledAlarms().size());
        // On a device a broadcast that names a component reaches only a receiver declared in the
        // manifest, so the alarm's receiver, registered at run time, is reached by action and package.
        Intent alarm = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        assertNull(alarm.getComponent());
        assertEquals(mApp.getPackageName(), alarm.getPackage());
        mEngine.cancelAlarm(second);

        ShadowMediaServicesInstance core = Shadow.extract(mEngine);
        // At 1000 ms only token 41 has fired, because the second alarm was cancelled before its
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList(41L), core.getFiredAlarmTokens());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The callback runs under a wake lock that is still held right after firing and is
        // released 50 ms later.
        assertTrue(lock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(lock.isHeld());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Another 2000 ms passes the cancelled alarm's time, and the token list is unchanged.
        assertEquals(Arrays.asList(41L), core.getFiredAlarmTokens());
    }

    @Test
    public void wakeLocksAreCountedAndReleasedAfterTheSetDelay() {
        mEngine.setWakeLockReleaseDelay(500);
        // Each call returns its own handle; the checks below use the latest platform wake lock.
        long a = mEngine.getWakeLock();
        long b = mEngine.getWakeLock();
        assertNotEquals(a, b);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        mEngine.releaseWakeLock(a);
        mEngine.releaseWakeLock(b);
        // With both handles released at time 0 and a delay of 500, the lock is still held at 499
        // ms and released at 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(lock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(lock.isHeld());
    }

    @Test
    public void loggerFiltersByTheEngineLevelAndWritesToTheLogProvider() {
        final List<String> lines = new ArrayList<>();
        MediaServicesInstance.setLogProvider(new LogProvider() {
            @Override
            public void onLogMessage(LogLevel level, String tag, String message) {
                lines.add(level + " " + tag + " " + message);
            }
        });
        // The tag written to the provider is the simple name of the class passed here.
        Logger log = Logger.getInstance(MediaServicesInstanceTest.class);

        MediaServicesInstance.setLogLevel(LogLevel.INFO);
        assertEquals(LogLevel.INFO, MediaServicesInstance.getLogLevel());
        // At level INFO the debug line is dropped and never reaches the provider.
        log.logD("m", "dropped {0}", 1);
        log.logI("m", "kept {0} of ''{1}''", 2, "x");
        log.logE("m", "failed", new IllegalStateException("boom"));
        // Native messages arrive as byte arrays for the message and the tag and pass the same
        // level filter; WARN passes at INFO.
        MediaServicesInstance.onLogMessage("from core".getBytes(), LogLevel.WARN, "core".getBytes());

        assertEquals(3, lines.size());
        // {0} becomes 2 and the doubled quotes around {1} become single quotes around x, while the
        // method name m and a colon come before the message.
        assertEquals("INFO MediaServicesInstanceTest m: kept 2 of 'x'", lines.get(0));
        // An error with a throwable puts the exception's string form on the line after the
        // message.
        assertTrue(lines.get(1).startsWith("ERROR MediaServicesInstanceTest m: failed\njava.lang.IllegalStateException: boom"));
        // Native lines have no method part, only the level, tag and message.
        assertEquals("WARN core from core", lines.get(2));
        // isAtLeastLogLevel compares against the engine level: WARN is at or above INFO, and DEBUG
        // is below it.
        assertTrue(Logger.isAtLeastLogLevel(LogLevel.WARN));
        assertFalse(Logger.isAtLeastLogLevel(LogLevel.DEBUG));
    }
}

/*
 * Checks that BatteryUtils turns the level and scale extras of a sticky ACTION_BATTERY_CHANGED
 * broadcast into a percentage, and that it returns -1 when no application is set, when no
 * broadcast was sent, or when the broadcast lacks those extras. Each case goes through levelAfter,
 * which sets the application and sends the broadcast before the level is read.
 */
package com.jaltatia.clientservices.base;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C19: the battery level from the sticky battery broadcast. */
@RunWith(RobolectricTestRunner.class)
public class BatteryUtilsTest {

    /**
     * Two releases match the two App.set calls that unknownLevelIsMinusOne makes through
     * levelAfter.
     */
    @After
    public void tearDown() {
        App.release();
        App.release();
    }

    private float levelAfter(Intent battery) {
        Application app = RuntimeEnvironment.getApplication();
        App.set(app);
        if (battery != null) {
            app.sendStickyBroadcast(battery);
        }
        return new BatteryUtils().getBatteryLevel();
    }

    @Test
    public void levelIsAPercentageOfTheScale() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 200);
        // A level of 45 on a scale of 200 gives 45 / 200 * 100 = 22.5 percent.
        assertEquals(22.5f, levelAfter(battery), 0.001f);
    }

    @Test
    public void unknownLevelIsMinusOne() {
        assertEquals(-1f, new BatteryUtils().getBatteryLevel(), 0f);
        assertEquals(-1f, levelAfter(null), 0f);
        assertEquals(-1f, levelAfter(new Intent(Intent.ACTION_BATTERY_CHANGED)), 0f);
    }
}

/*
 * Reads the current battery charge as a percentage from the last battery-changed broadcast,
 * without keeping a receiver registered, and returns -1 when the data is missing or the read
 * fails.
 */
package com.jaltatia.clientservices.base;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.jaltatia.clientservices.client.Log;

/**
 * Class that implements simple Battery checker
 */
public class BatteryUtils {

    /**
     * Get battery charge percentage.
     *
     * @return Battery charge value as percentage. In case of error returns -1
     */
    public float getBatteryLevel() {
        float batteryPct = -1.0F;
        try {
            Intent batteryIntent;
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // From API level 34 the registration needs an exported flag. Passing a null receiver
            // only returns the current sticky intent and leaves nothing registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                batteryIntent = App.getContext().registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);
            } else {
                batteryIntent = App.getContext().registerReceiver(null, ifilter);
            }
            if (batteryIntent != null) {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Both extras default to -1, so a missing level, or a missing or zero scale, keeps
                // -1. For example, level 45 and scale 50 give 90.0.
                if (level >= 0 && scale > 0) {
                    batteryPct = (level / (float) scale) * 100;
                }
            }
        } catch (Exception ex) {
            // A null context from App.getContext() throws inside the try and ends up here, so -1
            // is returned.
            Log.e("Error getting battery level : ", ex);
        }
        return batteryPct;
    }
}

/*
 * Checks that the call notification activity, built from an explicit intent and taken through the
 * lifecycle steps in setup, is already finishing when setup ends. The try-with-resources closes
 * the controller once the check is done.
 */
package com.jaltatia.oceanareferenceclient.application;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallNotificationActivityTest {

    @Test
    public void opensFromAnIntentAndFinishesAtOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallNotificationActivity.class);
        try (ActivityController<CallNotificationActivity> controller =
                     Robolectric.buildActivity(CallNotificationActivity.class, intent)) {
            assertTrue(controller.setup().get().isFinishing());
        }
    }
}

/*
 * Shared helpers for the tests that run whole interactions. reset clears, by reflection, static
 * state in App and EventBus that one test's client would otherwise carry into the next. await
 * drives Robolectric's main looper until a condition holds. Tests call reset both before and after
 * each run, and call await wherever a result arrives through a callback.
 */
package com.jaltatia.ocs.Services.Work.Interactions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltatia.clientservices.base.App;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** What the tests that run whole interactions share: a clean process, and waiting on the main looper. */
public final class InteractionHost {

    /**
     * Only static helpers, so no instance is ever created.
     */
    private InteractionHost() {
    }

    /** Clears what a test may leave in the process, for itself and for the tests after it. */
    public static void reset() {
        // a client of an earlier test still holding the process's application refuses this one
        ReflectionHelpers.setStaticField(App.class, "mApp", null);
        // The client count goes back to 0 together with mApp, so the next client starts counting
        // from zero.
        ReflectionHelpers.setStaticField(App.class, "currentClientsNumber", 0);
        // an earlier test's main looper dropped what EventBus had queued on it, which stops its poster
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** Runs the main looper until the condition holds (the client's callbacks run on their own thread). */
    public static void await(BooleanSupplier condition) {
        // The deadline is 10 seconds, and it is checked before each pass, so a condition that
        // never holds fails with "timed out" instead of hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs everything already posted to the main looper, and the 5 ms sleep gives the
            // client's own thread time to post more. An interrupt becomes an AssertionError, so
            // the test fails instead of carrying on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Runs the click-to-call audio call screen end to end against a contact centre server started on a
 * free port for each test. launch writes the server port and the token port into the default
 * preferences before building the activity, so a closed token port makes fetching the token fail.
 * The call runs on the client's own threads, so tests poll the screen with await and move the main
 * looper's clock with idleFor for the timers. tearDown waits for the call provider to shut down
 * before stopping the server, so one test's call cannot reach the next.
 */
package com.jaltatia.oceanareferenceclient.click2call;

import static com.jaltatia.ocs.Services.Work.Interactions.InteractionHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jaltatia.oceanareferenceclient.R;
import com.jaltatia.ocs.Services.Work.Interactions.InteractionHost;
import com.jaltatia.standin.ContactCentreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioCallActivityTest {

    private ContactCentreServer server;
    private ActivityController<AudioCallActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Called in both setUp and tearDown, so no interaction host state carries over between
        // tests.
        InteractionHost.reset();
        server = new ContactCentreServer(0, "7001");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The provider is taken before destroy so that its clientShutdownLock field can be
            // polled afterwards until it is null; only then is the server stopped.
            Object provider = ReflectionHelpers.getField(controller.get().getInteraction(), "callProvider");
            controller.destroy();
            await(() -> ReflectionHelpers.getField(provider, "clientShutdownLock") == null);
        }
        server.stop();
        InteractionHost.reset();
    }


    private AudioCallActivity launch(int tokenPort) {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, unlike apply, so the activity built next reads these ports.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_amc_port), Integer.toString(server.getPort()))
                .putString(app.getString(R.string.preference_token_port), Integer.toString(tokenPort))
                .commit();
        // Kept in the field so tearDown can destroy the activity and the rotation test can
        // recreate it.
        controller = Robolectric.buildActivity(AudioCallActivity.class);
        return controller.setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theLaunchersCallBecomesActiveAndItsEndButtonEndsIt() {
        // The token is fetched from the same server that takes the call.
        AudioCallActivity activity = launch(server.getPort());
        await(() -> "ACTIVE".equals(text(activity.getWindow().getDecorView(), R.id.textViewCallState)));
        assertEquals(1, server.getSessions().size());
        // Moving the looper clock by two seconds makes the timer on the main looper read 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", text(activity.getWindow().getDecorView(), R.id.textViewTimer));

        activity.findViewById(R.id.imageButtonEndCall).performClick();
        await(() -> "ENDED".equals(text(activity.getWindow().getDecorView(), R.id.textViewCallState)));
        // Once the call has ended the end button is disabled, and the server then drops the
        // session.
        assertFalse(activity.findViewById(R.id.imageButtonEndCall).isEnabled());
        await(() -> server.getSessions().isEmpty());
    }

    @Test
    public void withoutATokenTheFailureIsShownAndNoCallIsMade() throws Exception {
        // This server is started only to obtain a free port and is then stopped, so nothing
        // listens there when the token is fetched.
        ContactCentreServer down = new ContactCentreServer(0, "7001");
        int closedPort = down.getPort();
        down.stop();
        AudioCallActivity activity = launch(closedPort);
        await(() -> text(activity.getWindow().getDecorView(), R.id.textViewCallState).startsWith("FAILED"));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.textViewCallState).contains("Authorization Token"));
        assertFalse(activity.findViewById(R.id.imageButtonEndCall).isEnabled());
        // The failed token fetch means no session ever reaches the call server.
        assertTrue(server.getSessions().isEmpty());
    }

    @Test
    public void theStatisticsDialogShowsTheRunningCallsAudioValues() {
        AudioCallActivity activity = launch(server.getPort());
        await(() -> "ACTIVE".equals(text(activity.getWindow().getDecorView(), R.id.textViewCallState)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // clickMenuItem returns true only when the item was found and handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_call_statistics));
        shadowOf(Looper.getMainLooper()).idle();
        // The statistics dialog is the activity's only fragment, so index 0 finds it.
        View dialog = ((CallsStatisticsFragment) activity.getSupportFragmentManager().getFragments().get(0)).getView();
        TabLayout tabs = dialog.findViewById(R.id.tab_layout);
        // An audio-only call shows a single statistics tab.
        assertEquals(1, tabs.getTabCount());
        assertEquals(activity.getString(R.string.audio_statistics), tabs.getTabAt(0).getText().toString());

        ViewPager pager = dialog.findViewById(R.id.pager);
        // the values come from the client's thread; a page not yet attached shows them on the
        // frame that attaches it, so the host's clock moves on while waiting
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return !text(pager, R.id.tvStatsValue).isEmpty();
        });
        // The first page holds one row per entry of the audio stats array: row 0 holds the codec
        // and row 1 the packets transmitted.
        ViewGroup rows = (ViewGroup) pager.getChildAt(0);
        String[] keys = activity.getResources().getStringArray(R.array.audio_call_stats_array);
        assertEquals(keys.length, rows.getChildCount());
        assertEquals("Packets transmitted", text(rows.getChildAt(1), R.id.tvStatsKey));
        assertEquals("PCMU", text(rows.getChildAt(0), R.id.tvStatsValue));
        // Checks that at least 100 packets have been transmitted after the call has run for more
        // than two seconds.
        assertTrue(Long.parseLong(text(rows.getChildAt(1), R.id.tvStatsValue)) >= 100);
    }

    @Test
    public void aRotationKeepsTheCallItsScreenAndTheOpenStatisticsDialog() {
        AudioCallActivity activity = launch(server.getPort());
        await(() -> "ACTIVE".equals(text(activity.getWindow().getDecorView(), R.id.textViewCallState)));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_call_statistics));
        shadowOf(Looper.getMainLooper()).idle();

        RuntimeEnvironment.setQualifiers("+land");
        // Switching to landscape and calling configurationChange recreates the activity, but the
        // same interaction object must carry over.
        AudioCallActivity rotated = controller.configurationChange().get();
        assertNotSame(activity, rotated);
        assertSame(activity.getInteraction(), rotated.getInteraction());
        View screen = rotated.getWindow().getDecorView();
        assertEquals("ACTIVE", text(screen, R.id.textViewCallState));
        // Moving the clock 1500 ms shows 00:01, since whole seconds are counted, so the timer
        // keeps running on the new screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:01", text(screen, R.id.textViewTimer));
        assertEquals(1, server.getSessions().size());

        // The statistics dialog was recreated with the activity and is again fragment 0.
        View dialog = ((CallsStatisticsFragment) rotated.getSupportFragmentManager().getFragments().get(0)).getView();
        ViewPager pager = dialog.findViewById(R.id.pager);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return !text(pager, R.id.tvStatsValue).isEmpty();
        });
        assertEquals("PCMU", text(pager, R.id.tvStatsValue));

        rotated.findViewById(R.id.imageButtonEndCall).performClick();
        await(() -> "ENDED".equals(text(screen, R.id.textViewCallState)));
        await(() -> server.getSessions().isEmpty());
        RuntimeEnvironment.setQualifiers("+port");
        // Rotating back after the call has ended must keep the ENDED state and the disabled end
        // button.
        AudioCallActivity turnedBack = controller.configurationChange().get();
        assertEquals("ENDED", text(turnedBack.getWindow().getDecorView(), R.id.textViewCallState));
        assertFalse(turnedBack.findViewById(R.id.imageButtonEndCall).isEnabled());
    }
}

/*
 * Checks that the SDK's Log drops messages below the set level and, while a listener is set, hands
 * each remaining message to it instead of logcat; without a listener the message goes to logcat at
 * the matching priority. The listener and level are static, so tearDown restores both after every
 * test. ours() narrows Robolectric's captured logcat to the two tags the SDK writes.
 */
package com.jaltatia.clientservices.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.clientservices.client.Client.LogLevel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** C21: the SDK log's level filter, and a listener in place of logcat. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @After
    public void tearDown() {
        // Both settings outlive a test; resetting to ERROR makes the second test's first Log.i
        // drop whatever order the tests run in.
        Log.setLogListener(null);
        Log.setLogLevel(LogLevel.ERROR);
    }

    private static List<ShadowLog.LogItem> ours() {
        List<ShadowLog.LogItem> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Framework output under other tags must not be counted.
            if (item.tag.equals("JaltatiaClientServices") || item.tag.equals("Core")) {
                logs.add(item);
            }
        }
        return logs;
    }

    @Test
    public void listenerGetsWhatPassesTheLevelInsteadOfLogcat() {
        final List<String> heard = new ArrayList<>();
        Log.setLogListener(new Client.LogListener() {
            @Override
            public void onLogMessage(LogLevel level, String tag, String message) {
                heard.add(level + "/" + tag + "/" + message);
            }
        });
        ShadowLog.clear();
        Log.setLogLevel(LogLevel.INFO);
        // Below INFO, so it never reaches the listener.
        Log.d("dropped");
        Log.i("started");
        // Security warnings reach the listener as WARNING with "[SECURITY] WARN " in front of the
        // text.
        Log.secw("weak cipher");
        // The throwable is appended after a newline as its toString: class name, colon, message.
        Log.e("failed", new IllegalStateException("no user"));
        Log.writeMessage(LogLevel.WARNING, "Core", "retry");

        // Messages from d/i/secw/e reach the listener with a null tag, while writeMessage passes
        // its tag through unchanged.
        assertEquals(Arrays.asList("INFO/null/started", "WARNING/null/[SECURITY] WARN weak cipher",
                "ERROR/null/failed\njava.lang.IllegalStateException: no user", "WARNING/Core/retry"), heard);
        assertTrue(ours().isEmpty());
    }

    @Test
    public void withoutListenerMessagesGoToLogcatAtTheirPriority() {
        ShadowLog.clear();
        // No level set yet in this test, so ERROR from tearDown applies and INFO is dropped.
        Log.i("dropped at the default level");
        Log.setLogLevel(LogLevel.DEBUG);
        Log.d("details");
        Log.writeMessage(LogLevel.WARNING, "Core", "retry");

        List<ShadowLog.LogItem> logs = ours();
        // Only "details" and "retry" arrive: SDK messages carry the JaltatiaClientServices tag,
        // and WARNING maps to logcat's WARN.
        assertEquals(2, logs.size());
        assertEquals(Arrays.asList(android.util.Log.DEBUG, "JaltatiaClientServices", "details"),
                Arrays.asList(logs.get(0).type, logs.get(0).tag, logs.get(0).msg));
        assertEquals(Arrays.asList(android.util.Log.WARN, "Core", "retry"),
                Arrays.asList(logs.get(1).type, logs.get(1).tag, logs.get(1).msg));
    }
}

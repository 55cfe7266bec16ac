package com.jaltatia.clientservices.call.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltatia.clientservices.call.CallCompletionHandler;
import com.jaltatia.clientservices.call.CallException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * C4: the conference mobile link connects to a room system and disconnects, telling its handlers
 * and listeners; the core is its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceMobileLinkTest {

    private final List<String> mEvents = new ArrayList<>();

    private CallCompletionHandler handler(final String name) {
        return new CallCompletionHandler() {
            @Override
            public void onSuccess() {
                mEvents.add(name + ":ok");
            }

            @Override
            public void onError(CallException exception) {
                mEvents.add(name + ":" + exception.getError());
            }
        };
    }

    @Test
    public void connectsAndDisconnectsWithListenerEvents() {
        // The core creates the link.
        ConferenceMobileLink link = new ConferenceMobileLinkImpl();
        link.addListener(new ConferenceMobileLinkListener() {
            @Override
            public void onConferenceMobileLinkConnected(ConferenceMobileLink conferenceMobileLink,
                    ConferenceMobileLinkConnectionDetails details) {
                mEvents.add("connected to " + details.getRoomSystemAddress());
            }

            @Override
            public void OnConferenceMobileLinkDisconnected(ConferenceMobileLink conferenceMobileLink, boolean ended) {
                mEvents.add("disconnected, ended " + ended);
            }
        });

        link.disconnect(false, handler("early disconnect"));
        link.connect("", "Agent", handler("connect nowhere"));
        link.connect("room-7@conference.test", "Agent", handler("connect"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConferenceMobileLinkConnectionStatus.CONNECTED, link.getMobileLinkConnectionStatus());
        assertEquals("room-7@conference.test", link.getCurrentRoomSystemAddress());
        link.disconnect(true, handler("disconnect"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("early disconnect:CALL_STATE_MISMATCH", "connect nowhere:INVALID_PARAMETER",
                "connect:ok", "connected to room-7@conference.test", "disconnect:ok", "disconnected, ended true"), mEvents);
        assertEquals(ConferenceMobileLinkConnectionStatus.DISCONNECTED, link.getMobileLinkConnectionStatus());
        assertNull(link.getCurrentRoomSystemAddress());
    }
}

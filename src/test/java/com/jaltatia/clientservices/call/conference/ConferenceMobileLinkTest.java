/*
 * Exercises ConferenceMobileLinkImpl on its own. Connecting and disconnecting report to the
 * CallCompletionHandler first and then to the link's listener, and requests the link cannot serve
 * are refused at once. Discovery fills a DataRetrievalWatcher whose listener reads the snapshot
 * when retrieval completes, and ShadowConferenceMobileLinkImpl.addRoomSystem decides which room
 * systems are in reach. Every handler and listener writes to mEvents, so each test checks one
 * ordered list.
 */
package com.jaltatia.clientservices.call.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltatia.clientservices.call.CallCompletionHandler;
import com.jaltatia.clientservices.call.CallException;
import com.jaltatia.clientservices.common.DataRetrievalWatcher;
import com.jaltatia.clientservices.common.DataRetrievalWatcherListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * C4: the conference mobile link discovers room systems, connects to one and disconnects, telling
 * its watchers, handlers and listeners; the core is its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceMobileLinkTest {

    /**
     * Holds handler results and listener callbacks in the order they arrive.
     */
    private final List<String> mEvents = new ArrayList<>();

    /**
     * Records name:ok, or the name with the CallException's error.
     */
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

        // Both requests are refused before the idle below. Disconnecting while not connected gives
        // CALL_STATE_MISMATCH, and an empty room system address gives INVALID_PARAMETER.
        link.disconnect(false, handler("early disconnect"));
        link.connect("", "Agent", handler("connect nowhere"));
        link.connect("room-7@conference.test", "Agent", handler("connect"));
        // The connect handler's ok comes before the listener's connected event, and the link then
        // reports the connected address.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConferenceMobileLinkConnectionStatus.CONNECTED, link.getMobileLinkConnectionStatus());
        assertEquals("room-7@conference.test", link.getCurrentRoomSystemAddress());
        // Disconnecting with true reports ended true to the listener and clears the room system
        // address to null.
        link.disconnect(true, handler("disconnect"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("early disconnect:CALL_STATE_MISMATCH", "connect nowhere:INVALID_PARAMETER",
                "connect:ok", "connected to room-7@conference.test", "disconnect:ok", "disconnected, ended true"), mEvents);
        assertEquals(ConferenceMobileLinkConnectionStatus.DISCONNECTED, link.getMobileLinkConnectionStatus());
        assertNull(link.getCurrentRoomSystemAddress());
    }

    @Test
    public void discoveryReportsTheRoomSystemsInReach() {
        ConferenceMobileLink link = new ConferenceMobileLinkImpl();
        ShadowConferenceMobileLinkImpl.addRoomSystem(link, "room-7@conference.test", "Room 7");
        DataRetrievalWatcher<ConferenceRoomSystemInformation> watcher = new DataRetrievalWatcher<>();
        watcher.addListener(new DataRetrievalWatcherListener<ConferenceRoomSystemInformation>() {
            @Override
            public void onRetrievalCompleted(DataRetrievalWatcher<ConferenceRoomSystemInformation> completed) {
                // On completion, the snapshot holds every room system found in this discovery;
                // each is recorded by name and address before completed.
                for (ConferenceRoomSystemInformation roomSystem : completed.getSnapshot()) {
                    mEvents.add(roomSystem.getRoomSystemName() + " at " + roomSystem.getRoomSystemAddress());
                }
                mEvents.add("completed");
            }

            @Override
            public void onRetrievalFailed(DataRetrievalWatcher<ConferenceRoomSystemInformation> failed, Exception failure) {
                mEvents.add("failed");
            }
        });

        // The completion only arrives after the idle, so the first pass finds Room 7 alone.
        link.discover(watcher);
        shadowOf(Looper.getMainLooper()).idle();
        // The same watcher again: the new discovery starts afresh and finds the room system that came in reach.
        ShadowConferenceMobileLinkImpl.addRoomSystem(link, "room-9@conference.test", "Room 9");
        link.discover(watcher);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Room 7 at room-7@conference.test", "completed",
                "Room 7 at room-7@conference.test", "Room 9 at room-9@conference.test", "completed"), mEvents);
    }
}

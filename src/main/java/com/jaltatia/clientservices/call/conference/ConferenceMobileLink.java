/*
 * Contract for linking this device to a room system. Callers register listeners, discover
 * candidates through a DataRetrievalWatcher, connect by address and later disconnect. Each connect
 * or disconnect request reports its own result to a CallCompletionHandler, while listeners
 * separately receive the connection change. Getters expose the current status, room address and
 * participant id.
 */
package com.jaltatia.clientservices.call.conference;

import com.jaltatia.clientservices.call.CallCompletionHandler;
import com.jaltatia.clientservices.common.DataRetrievalWatcher;

/**
 * Links this device to a conference room system: discover the room systems nearby, connect to one
 * and disconnect. Connection changes are reported to the {@link ConferenceMobileLinkListener}s.
 */
public interface ConferenceMobileLink
{
    void addListener(ConferenceMobileLinkListener listener);

    void removeListener(ConferenceMobileLinkListener listener);

    /**
     * Discover the room systems that can be reached; the watcher receives them.
     */
    void discover(DataRetrievalWatcher<ConferenceRoomSystemInformation> watcher);

    /**
     * The handler reports only this request's outcome; the address and participant id come to
     * listeners in the ConferenceMobileLinkConnectionDetails of onConferenceMobileLinkConnected.
     */
    void connect(String roomSystemAddress, String displayName, CallCompletionHandler callCompletionHandler);

    /**
     * @param sendEndCall true to end the room system's call as well
     */
    void disconnect(boolean sendEndCall, CallCompletionHandler callCompletionHandler);

    String getCurrentRoomSystemAddress();

    ConferenceMobileLinkConnectionStatus getMobileLinkConnectionStatus();

    String getRoomSystemParticipantId();
}

package com.jaltatia.clientservices.call.conference;

import android.os.Handler;
import android.os.Looper;

import com.jaltatia.clientservices.call.CallCompletionHandler;
import com.jaltatia.clientservices.call.CallError;
import com.jaltatia.clientservices.client.ShadowClient;
import com.jaltatia.clientservices.common.DataRetrieval;
import com.jaltatia.clientservices.common.DataRetrievalWatcher;
import com.jaltatia.clientservices.common.ShadowDataRetrieval;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native core's side of ConferenceMobileLinkImpl: connect links to the room
 * system at the given address (an empty address fails with INVALID_PARAMETER, a second connect
 * with CALL_STATE_MISMATCH) and reports the connection details; disconnect ends the link (the room
 * system's call ends too when asked) or fails with CALL_STATE_MISMATCH when not connected. Discover
 * gives each watcher one retrieval (ShadowDataRetrieval), reports the room systems the link knows
 * ({@link #addRoomSystem} plays one coming in reach) and completes. The core calls back on its own
 * thread: here the main looper.
 */
@Implements(className = "com.jaltatia.clientservices.call.conference.ConferenceMobileLinkImpl")
public class ShadowConferenceMobileLinkImpl
{
    private static int sNextParticipantId = 0;

    @RealObject
    private ConferenceMobileLinkImpl mLink;

    private final Handler mCoreThread = new Handler(Looper.getMainLooper());
    private ConferenceMobileLinkConnectionStatus mStatus = ConferenceMobileLinkConnectionStatus.DISCONNECTED;
    private String mRoomSystemAddress;
    private String mParticipantId;
    private final List<ConferenceRoomSystemInformation> mRoomSystems = new ArrayList<>();
    private final Map<DataRetrievalWatcher<?>, DataRetrieval<?>> mRetrievals = new IdentityHashMap<>();

    /** A room system comes within reach of the link: discoveries find it from now on. */
    public static void addRoomSystem(ConferenceMobileLink link, String address, String name)
    {
        ConferenceRoomSystemInformation roomSystem = new ConferenceRoomSystemInformation();
        roomSystem.mRoomSystemAddress = address;
        roomSystem.mRoomSystemName = name;
        ShadowConferenceMobileLinkImpl shadow = Shadow.extract(link);
        shadow.mRoomSystems.add(roomSystem);
    }

    private void callback(String name, Object... args)
    {
        mCoreThread.post(() -> ShadowClient.invoke(mLink, name, args));
    }

    @Implementation
    public void connect(String roomSystemAddress, String displayName, CallCompletionHandler handler)
    {
        if (roomSystemAddress == null || roomSystemAddress.isEmpty()) {
            callback("OnConferenceMobileLinkConnectionFailed", CallError.INVALID_PARAMETER, 0, "", handler);
            return;
        }
        if (mStatus != ConferenceMobileLinkConnectionStatus.DISCONNECTED) {
            callback("OnConferenceMobileLinkConnectionFailed", CallError.CALL_STATE_MISMATCH, 0, "", handler);
            return;
        }
        mStatus = ConferenceMobileLinkConnectionStatus.CONNECTING;
        mCoreThread.post(() -> {
            mStatus = ConferenceMobileLinkConnectionStatus.CONNECTED;
            mRoomSystemAddress = roomSystemAddress;
            mParticipantId = String.valueOf(++sNextParticipantId);
            ConferenceMobileLinkConnectionDetails details = new ConferenceMobileLinkConnectionDetails();
            details.mRoomSystemAddress = roomSystemAddress;
            details.mRoomSystemParticipantId = mParticipantId;
            ShadowClient.invoke(mLink, "OnConferenceMobileLinkConnectionSuccessful", handler);
            ShadowClient.invoke(mLink, "OnConferenceMobileLinkConnected", details);
        });
    }

    @Implementation
    public void disconnect(boolean sendEndCall, CallCompletionHandler handler)
    {
        if (mStatus != ConferenceMobileLinkConnectionStatus.CONNECTED) {
            callback("OnConferenceMobileLinkDisconnectionFailed", CallError.CALL_STATE_MISMATCH, 0, "", handler);
            return;
        }
        mStatus = ConferenceMobileLinkConnectionStatus.DISCONNECTING;
        mCoreThread.post(() -> {
            mStatus = ConferenceMobileLinkConnectionStatus.DISCONNECTED;
            mRoomSystemAddress = null;
            mParticipantId = null;
            ShadowClient.invoke(mLink, "OnConferenceMobileLinkDisconnectionSuccessful", handler);
            ShadowClient.invoke(mLink, "OnConferenceMobileLinkDisconnected", sendEndCall);
        });
    }

    @Implementation
    protected DataRetrieval<?> getDataRetrievalFromWatcher(DataRetrievalWatcher<?> watcher)
    {
        return mRetrievals.computeIfAbsent(watcher, key -> ShadowDataRetrieval.create(key, mCoreThread));
    }

    @Implementation
    protected void discover(DataRetrieval<ConferenceRoomSystemInformation> dataRetrieval)
    {
        ShadowDataRetrieval retrieval = Shadow.extract(dataRetrieval);
        for (ConferenceRoomSystemInformation roomSystem : mRoomSystems) {
            retrieval.add(roomSystem);
        }
        retrieval.complete();
    }

    @Implementation
    public String getCurrentRoomSystemAddress()
    {
        return mRoomSystemAddress;
    }

    @Implementation
    public ConferenceMobileLinkConnectionStatus getMobileLinkConnectionStatus()
    {
        return mStatus;
    }

    @Implementation
    public String getRoomSystemParticipantId()
    {
        return mParticipantId;
    }
}

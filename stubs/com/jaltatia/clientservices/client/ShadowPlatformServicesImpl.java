package com.jaltatia.clientservices.client;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native core's side of PlatformServicesImpl: an expired alarm is handled as the
 * core does, its handle is recorded as fired (with whether the CPU wake lock was held when it
 * arrived) and the wake lock the alarm was given is released.
 */
@Implements(className = "com.jaltatia.clientservices.client.PlatformServicesImpl")
public class ShadowPlatformServicesImpl {

    @RealObject
    private PlatformServicesImpl mRealObject;

    private final List<Long> mFiredAlarms = new ArrayList<>();
    private final List<Boolean> mHeldWhenFired = new ArrayList<>();

    @Implementation
    protected void alarmExpiryCallback(long alarmHandle, long wakeLockHandle) {
        mFiredAlarms.add(alarmHandle);
        mHeldWhenFired.add(mRealObject.isHeld());
        mRealObject.releaseWakeLock(wakeLockHandle);
    }

    /** The handles of the alarms whose expiry reached the core, in order. */
    public List<Long> getFiredAlarms() {
        return mFiredAlarms;
    }

    /** For each fired alarm, whether the CPU wake lock was held when the core got it. */
    public List<Boolean> getHeldWhenFired() {
        return mHeldWhenFired;
    }
}

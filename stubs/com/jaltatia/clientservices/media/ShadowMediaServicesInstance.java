package com.jaltatia.clientservices.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native media engine behind MediaServicesInstance: nativeInit gives the
 * instance an engine handle (as the core stores its pointer in mNativeStorage), nativeClose
 * takes it back, the log level is kept, and an expired alarm is handled as the core does:
 * its token is recorded as fired and the wake lock the alarm was given is released.
 */
@Implements(MediaServicesInstance.class)
public class ShadowMediaServicesInstance {

    private static long sNextHandle = 1;
    /**
     * The log level is static, so all instances share it, and it starts at ERROR for the process.
     */
    private static int sLogLevel = LogLevel.ERROR.intValue();
    /** The audio configuration each engine handle was initialised with. */
    private static final Map<Long, VoIPConfigurationAudio> sAudioConfigs = new HashMap<>();

    @RealObject
    private MediaServicesInstance mRealObject;

    private final List<Long> mFiredAlarmTokens = new ArrayList<>();

    @Implementation
    protected void nativeInit(VoIPConfigurationAudio audioConfig, VoIPConfigurationVideo videoConfig) {
        // Handles come from a process-wide counter that starts at 1, so they are never 0: the
        // first engine gets 1 and the next gets 2.
        long handle = sNextHandle++;
        sAudioConfigs.put(handle, audioConfig);
        ReflectionHelpers.setField(mRealObject, "mNativeStorage", handle);
    }

    @Implementation
    protected void nativeClose() {
        ReflectionHelpers.setField(mRealObject, "mNativeStorage", 0L);
    }

    @Implementation
    protected static int nativeGetLogLevel() {
        return sLogLevel;
    }

    @Implementation
    protected static void nativeSetLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    @Implementation
    protected void alarmExpiryCallback(long alarmToken, long wakelockHandle) {
        mFiredAlarmTokens.add(alarmToken);
        mRealObject.releaseWakeLock(wakelockHandle);
    }

    /** The audio configuration the engine of the handle was initialised with, or null. */
    static VoIPConfigurationAudio getAudioConfig(long handle) {
        return sAudioConfigs.get(handle);
    }

    /** The tokens of the alarms whose expiry reached the engine, in order. */
    public List<Long> getFiredAlarmTokens() {
        return mFiredAlarmTokens;
    }
}

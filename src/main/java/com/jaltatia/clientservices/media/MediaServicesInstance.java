package com.jaltatia.clientservices.media;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.jaltatia.clientservices.media.codec.VideoCodecInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.webrtc.ContextUtils;

/**
 * Primary interface to the media services. All media services functionality is enabled, disabled, managed or otherwise interfaced to
 * by way of the methods in this class. In addition, by way of the delegate methods for this class, media services provides a method of
 * reporting relevant media services error and notification events to the application.
 *
 * @see AudioInterface, VideoInterface, Device
 */
@SuppressWarnings("unused")
public class MediaServicesInstance
{
    /**
     * Loaded once per process before any native method here can run; the shared C++ runtime goes
     * first, as required for libraries linked against it.
     */
    static
    {
        System.loadLibrary("c++_shared");
        System.loadLibrary("rvVideoCodec");
        System.loadLibrary("avayaclientmedia");
    }

    private final static Logger mLog = Logger.getInstance(MediaServicesInstance.class);
    private final static String TAG = MediaServicesInstance.class.getSimpleName();

    protected CallbackHandler mCallbackHandler;

    private static LogProvider logProvider = null;

    private AndroidDevice deviceInterface;
    private AndroidAudioInterface audioInterface;
    private AndroidVideoInterface videoInterface;
    private static Context context;
    /**
     * Static initializers run in textual order, so the libraries above are already loaded when
     * this native query runs.
     */
    private final static boolean s_bHasLibMediaNdk = VideoCodecInfo.HasLibMediaNdk();

    private final static Charset UTF_8_CHARSET = StandardCharsets.UTF_8;

    private long mNativeStorage = 0;

    private static final String ALARM_ACTION_NAME_BASE = "JaltatiaClientServices.MEDIA_SERVICES_ALARM-";

    protected long mAlarmHandle = 0;
    protected Map<Long, PendingIntent> mAlarms = new HashMap<>();
    protected Map<Long, MediaServicesBroadcastReceiver> mBroadcastReceivers = new HashMap<>();

    private static boolean s_bVantageInitFlags = false;
    private static boolean s_bVantagePlatform2 = false;
    private static boolean s_bVantagePlatform3 = false;
    private static boolean s_bVantageDisplayLandscape = false;

    protected long mWakeLockHandle = 0;

    protected PowerManager.WakeLock mWakeLock = null;
    protected static final int DEFAULT_WAKE_LOCK_RELEASE_DELAY = 50;
    protected int mWakeLockReleaseDelay = DEFAULT_WAKE_LOCK_RELEASE_DELAY;
    protected Handler mHandler = null;
    private static final boolean DEBUG_WAKE = false;

    /**
     * Constructor.
     *
     * @param context          The context of your application, typically the application context.
     * @param audioConfig      The VoIPConfigurationAudio. Audio effects that are blacklisted on this device
     *                         (echo cancellation, TX automatic gain control, noise suppression) are turned off in it.
     * @param videoConfig      The VoIPConfigurationVideo. This is the configuration content of the VoIP video parameters.
     * @param looper           The looper upon which callbacks to the client shall be invoked. Pass null if these are to be executed on
     *                         the main UI thread.
     */
    @SuppressWarnings("unused")
    public MediaServicesInstance(Context context, VoIPConfigurationAudio audioConfig, VoIPConfigurationVideo videoConfig, Looper looper)
    {
        // Static, so the most recently constructed instance's context is used by every instance's
        // alarm and receiver methods.
        MediaServicesInstance.context = context;
        mCallbackHandler = new CallbackHandler(this, looper != null ? looper : Looper.getMainLooper());

        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one, or this throws. Delayed wake lock releases run on
        // that thread.
        mHandler = new Handler();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaServicesInstance");

        // Changes the caller's audioConfig in place, before nativeInit and AndroidAudioInterface
        // read it.
        checkAudioConfigForBlacklistedAudioEffect(audioConfig);

        ContextUtils.initialize(context);

        // The interfaces below are built from mNativeStorage, so they must be created after this
        // call.
        nativeInit(audioConfig, videoConfig);

        deviceInterface = new AndroidDevice(mNativeStorage);
        // Set up the audio interface
        audioInterface = new AndroidAudioInterface(context, mNativeStorage, null/*Looper*/, audioConfig);

        videoInterface = new AndroidVideoInterface(mNativeStorage);
    }

    /**
     * Close the instance. Note, this will close all underlying interfaces.
     */
    @SuppressWarnings("unused")
    public void close()
    {
        // Interfaces built on mNativeStorage are shut down before the native side is closed.
        audioInterface.shutdown();
        videoInterface.shutdown();
        deviceInterface.shutdown();

        nativeClose();
    }

    /**
     * Retrieve the device interface associated with this instance.
     *
     * @return The device interface associated with this instance.
     */
    @SuppressWarnings("unused")
    public Device getDeviceInterface()
    {
        return deviceInterface;
    }

    /**
     * Retrieve the audio interface associated with this instance.
     *
     * @return The audio interface associated with this instance.
     */
    @SuppressWarnings("unused")
    public AudioInterface getAudioInterface()
    {
        return audioInterface;
    }

    /**
     * Retrieve the video interface associated with this instance.
     *
     * @return The video interface associated with this instance.
     */
    @SuppressWarnings("unused")
    public VideoInterface getVideoInterface()
    {
        return videoInterface;
    }

    /**
     * Returns the native handle; 0 if nativeInit has not set it.
     */
    @SuppressWarnings("unused")
    public long getNativeMediaEngine()
    {
        return mNativeStorage;
    }

    /**
     * Null until the first instance is constructed.
     */
    public static Context getContext()
    {
        return context;
    }

    /**
     * Get the version string of this MediaServices SDK as a string. This method is considered static and can be called without a
     * MediaServices instance.
     *
     * @return The version string of this MediaServices SDK.
     */
    @SuppressWarnings("unused")
    public static String getVersion()
    {
        return nativeGetVersion();
    }

    /**
     * Get the minimum log level currently being logged by the SDK.
     *
     * @return The minimum log level being logged by the SDK.
     */
    @SuppressWarnings("unused")
    public static LogLevel getLogLevel()
    {
        return LogLevel.fromInt(nativeGetLogLevel());
    }

    /**
     * Set the minimum log level the SDK should log to the log provider.
     *
     * @param logLevel LogLevel to set.
     */
    public static void setLogLevel(LogLevel logLevel)
    {
        // The ordinal is what crosses to native code, so reordering LogLevel constants changes the
        // level applied.
        nativeSetLogLevel(logLevel.ordinal());
    }

    /**
     * Get the LogProvider for MediaServices.
     *
     * @return The LogProvider for MediaServices.
     */
    public static synchronized LogProvider getLogProvider()
    {
        return Logger.getLogProvider();
    }

    /**
     * Set the LogProvider for MediaServices.
     *
     * @param logProvider The LogProvider for MediaServices
     */
    public static synchronized void setLogProvider(LogProvider logProvider)
    {
        Logger.setLogProvider(logProvider);
    }

    /**
     * Queries native code once and caches the three answers; the done flag is set only after all
     * three are stored.
     */
    public static void InitVantageFlags()
    {
        if (!s_bVantageInitFlags)
        {
            s_bVantagePlatform2 = nativeIsVantagePlatform2();
            s_bVantagePlatform3 = nativeIsVantagePlatform3();
            s_bVantageDisplayLandscape = nativeIsVantageDisplayLandscape();
            s_bVantageInitFlags = true;
        }
    }

    public static boolean IsVantagePlatform()
    {
        return (IsVantagePlatform2() || IsVantagePlatform3());
    }

    public static boolean IsVantagePlatform2()
    {
        InitVantageFlags();
        return s_bVantagePlatform2;
    }

    public static boolean IsVantageDisplayLandscape()
    {
        InitVantageFlags();
        return s_bVantageDisplayLandscape;
    }

    public static boolean IsVantagePlatform3()
    {
        InitVantageFlags();
        return s_bVantagePlatform3;
    }

    public static boolean IsChromeOSPlatform()
    {
        boolean result = false;
         if (Build.DEVICE != null)
         {
             // matches() needs the whole name to match: "x_cheets" and "cheets_x" pass, plain
             // "cheets" does not.
             if (Build.DEVICE.matches(".+_cheets|cheets_.+"))
             {
                 result = true;
             }
        }
        mLog.logI("IsChromeOSPlatform", "Build.DEVICE: " + Build.DEVICE);
        mLog.logI("IsChromeOSPlatform", "result: " + Boolean.toString(result));
        return result;
    }

    /**
     *  This method indicates if 540p capture is supported.
     */
    public static boolean Supports540pCapture()
    {
        return nativeSupports540pCapture();
    }

    /**
     *  This method indicates if 270p capture is supported.
     */
    public static boolean Supports270pCapture()
    {
        return nativeSupports270pCapture();
    }

    /**
     * Return the requested cpuinfo value as a String.
     *
     * @param searchStr requested cpuinfo value.
     */
    public static String getCPUInfo(String searchStr)
    {
        // Returns null when the file cannot be read or no line fits. Matching is by prefix and the
        // first fitting line wins, so "model" also matches "model name". Example: "Features\t:
        // neon vfp" with key "Features" gives "neon vfp". A line without ": " after the key is
        // skipped and the search goes on.
        String result = null;
        String cpuInfoFileName = "/proc/cpuinfo";
        String separator = ": ";
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(cpuInfoFileName));
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (line.startsWith(searchStr))
                    {
                         int idx = line.indexOf(separator, searchStr.length());
                         if (idx > 0)
                         {
                             result = line.substring(idx + separator.length());
                             break;
                         }
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch (IOException e)
        {
            mLog.logE("getCPUInfo", e.toString());
        }
        mLog.logI("getCPUInfo", "key: " + searchStr + "; value: " + result);
        return result;
    }

    /**
     * Responsible for calling next callbacks in queue.
     */
    protected class CallbackHandler extends Handler
    {
        /**
         * Weak, so queued messages do not keep the instance alive; once it is collected, messages
         * are dropped.
         */
        private final WeakReference<MediaServicesInstance> mMediaServices;

        public CallbackHandler(MediaServicesInstance mediaServices, Looper looper)
        {
            super(looper);
            mMediaServices = new WeakReference<>(mediaServices);
        }

        @Override
        @SuppressWarnings("synthetic-access")
        public void handleMessage(Message msg)
        {
            MediaServicesInstance mediaServices = mMediaServices.get();
            if (mediaServices != null)
            {
                mediaServices.processCallbacks();
            }
        }
    }

    private void checkAudioConfigForBlacklistedAudioEffect(VoIPConfigurationAudio audioConfig)
    {
        // Turn off any audio effect that is blacklisted on this device
        if (AudioEffectSoftware.isBlackListedForEchoCancellation())
        {
            audioConfig.setEchoCancellationMode(EchoCancellationMode.OFF);
        }
        if (AudioEffectSoftware.isBlackListedForAutomaticGainControl())
        {
            audioConfig.setTransmitAutomaticGainControlMode(AutomaticGainControlMode.OFF);
        }
        if (AudioEffectSoftware.isBlackListedForNoiseSuppression())
        {
            audioConfig.setTransmitNoiseSuppressionMode(NoiseSuppressionMode.OFF);
        }
    }

    @SuppressWarnings("unused")
    /**
     * Return the time elapsed since boot in ms.
     * @return the time elapsed since boot in ms.
     */
    public long getTime() {
        return SystemClock.elapsedRealtime();
    }

    protected class MediaServicesBroadcastReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            // Both extras default to 0 when absent; a 0 handle makes onAlarmFired do nothing.
            long alarmHandle = intent.getLongExtra("alarmHandle", 0);
            long alarmToken = intent.getLongExtra("alarmToken", 0);

            onAlarmFired(alarmHandle, alarmToken);
        }
    }

    protected synchronized PendingIntent removeAlarm(long alarmHandle)
    {
        return mAlarms.remove(alarmHandle);
    }

    protected synchronized void removeReceiver(long alarmHandle)
    {
        MediaServicesBroadcastReceiver receiver = mBroadcastReceivers.remove(alarmHandle);

        if (null != receiver)
        {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * A wake lock is taken before the expiry callback and its handle passed along; releasing it is
     * left to releaseWakeLock. The bookkeeping for the alarm is dropped only after the callback
     * returns.
     */
    public void onAlarmFired(long alarmHandle, long alarmToken)
    {
        if (0 != alarmHandle)
        {
            long wakeLockHandle = getWakeLock();

            alarmExpiryCallback(alarmToken, wakeLockHandle);

            removeAlarm(alarmHandle);
            removeReceiver(alarmHandle);
        }
    }

    /**
     * Unknown or already fired handles are harmless: nothing is cancelled, and the receiver is
     * unregistered only if it is still recorded.
     */
    public synchronized void cancelAlarm(long alarmHandle)
    {
        PendingIntent pendingIntent = removeAlarm(alarmHandle);

        if (null != pendingIntent)
        {
            AlarmManager alarmMng = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmMng.cancel(pendingIntent);
        }
        removeReceiver(alarmHandle);
    }

    public synchronized long setAlarm(long delayMS, long opaqueKey)
    {
        AlarmManager alarmMng = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Handles skip 0 on wraparound, because onAlarmFired treats handle 0 as "no alarm" and
        // ignores it.
        mAlarmHandle++;
        if (0 == mAlarmHandle)
        {
            mAlarmHandle++;
        }

        long alarmHandle = mAlarmHandle;

        // Each alarm gets its own action name, so the intents differ and every alarm keeps its own
        // PendingIntent and receiver even though all use request code 0 and FLAG_UPDATE_CURRENT.
        String alarmName = context.getPackageName() + "." + ALARM_ACTION_NAME_BASE + String.valueOf(alarmHandle);
        // The receiver is registered at run time, so the broadcast names the action and this
        // package rather than a component.
        Intent intent = new Intent(alarmName);
        intent.setPackage(context.getPackageName());
        IntentFilter intentFilter = new IntentFilter(alarmName);
        MediaServicesBroadcastReceiver receiver = new MediaServicesBroadcastReceiver();
        mBroadcastReceivers.put(alarmHandle, receiver);
        // Apps targeting Android 14 must state whether a context-registered receiver is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            context.registerReceiver(receiver, intentFilter);
        }

        intent.putExtra("alarmHandle", mAlarmHandle);
        intent.putExtra("alarmToken", opaqueKey);

        // Android 12 and later require an explicit mutability flag on every PendingIntent.
        final int intentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, intentFlag);
        mAlarms.put(alarmHandle, pendingIntent);
        // Timed on the elapsed-realtime clock, the same one getTime reports, and wakes the device.
        // set() is inexact, so delivery may come later than delayMS.
        alarmMng.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + delayMS), pendingIntent);

        return alarmHandle;
    }

    /**
     * The release runs mWakeLockReleaseDelay ms later on mHandler's thread. The handle is only
     * logged; it does not pick which acquire is undone, so each getWakeLock needs exactly one
     * release.
     */
    public synchronized void releaseWakeLock(final long wakeLockHandle)
    {
        if (null != mWakeLock)
        {
            Runnable r = new Runnable() {
                public void run() {
                    if (mWakeLock.isHeld())
                    {
                        mWakeLock.release();
                    }
                    else
                    {
                        mLog.logW("releaseWakeLock",
                            "WakeLock [{0}] tried to release without call to acquire!",
                            wakeLockHandle);
                    }
                }
            };
            mHandler.postDelayed(r, mWakeLockReleaseDelay);
        }
    }

    /**
     * Acquires with no timeout, so the lock is held until a matching releaseWakeLock runs. Handles
     * skip 0 on wraparound.
     */
    public synchronized long getWakeLock()
    {
        mWakeLockHandle++;
        if (0 == mWakeLockHandle)
        {
            mWakeLockHandle++;
        }

        long wakeLockHandle = mWakeLockHandle;

        mWakeLock.acquire();

        return wakeLockHandle;
    }

    /**
     * Delay in ms; applies only to releases posted after this call.
     */
    public synchronized void setWakeLockReleaseDelay(int delayMS)
    {
        mWakeLockReleaseDelay = delayMS;
    }

    public void reportDelays(long beforeReleaseWakeLock,
                             long selectDiff,
                             long afterSelect,
                             long getWakeLockDiff)
    {
        mLog.logD("reportDelays",
                  "reportDelays [{0}, {1}, {2}, {3}]",
                  beforeReleaseWakeLock,
                  selectDiff,
                  afterSelect,
                  getWakeLockDiff);
    }

    private void onCallbacksPending()
    {
        // handleMessage ignores the message content; every post makes processCallbacks run on the
        // callback looper.
        mCallbackHandler.sendEmptyMessage(0);
    }

    /**
     * Gets the path to the directory for storing files related to Media Servises.
     *
     * @return The path directory for storing files related to Media Servises.
     */
    @SuppressWarnings("unused")
    public String getAppDirectory()
    {
        // Never null: empty when there is no context or external storage is unavailable.
        String result = "";
        if (null != context)
        {
            // Use getExternalFilesDir instead of getExternalStoragePublicDirectory, so that we don't need to request external storage permissions.
            File path = context.getExternalFilesDir(null);
            if (null != path)
            {
                result = path.getAbsolutePath();
            }
        }
        return result;
    }

    /**
     * Sets the minimum TLS version to be supported by the SDK.
     *
     * @param version The minimum TLS version to be applied
     */
    public void setMinTLSVersion(TLSVersion version)
    {
        nativeSetMinTLSVersion(version);
    }

    /**
     * Native log text and tag arrive as UTF-8 bytes.
     */
    @SuppressWarnings("unused")
    public static synchronized void onLogMessage(byte[] message, LogLevel level, byte[] tag)
    {
        String msg = new String(message, UTF_8_CHARSET);
        String strTag = new String(tag, UTF_8_CHARSET);
        mLog.onLogMessage(msg, level, strTag);
    }

    private native void nativeInit(VoIPConfigurationAudio audioConfig, VoIPConfigurationVideo videoConfig);

    private native void nativeClose();

    private static native String nativeGetVersion();

    private static native int nativeGetLogLevel();

    private static native void nativeSetLogLevel(int logLevel);

    private static native boolean nativeIsVantagePlatform2();

    private static native boolean nativeIsVantagePlatform3();

    private static native boolean nativeIsVantageDisplayLandscape();

    private static native boolean nativeSupports540pCapture();

    private static native boolean nativeSupports270pCapture();

    private native void processCallbacks();

    private native void alarmExpiryCallback(long alarmToken, long wakelockHandle);

    /**
     * Sets the new minimum TLS version
     * @param version new minimum TLS version
     */
    private native void nativeSetMinTLSVersion(TLSVersion version);
}

package com.jaltatia.clientservices.media;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** AndroidDeviceManager-class is a child of AudioDeviceManager and handles all audio devices inside the device. */
class AndroidDeviceManager extends AudioDeviceManager
    implements BluetoothProfile.ServiceListener {

    /////////////
    // LOGGING //
    /////////////
    private static final Logger mLog =
        Logger.getInstance(AndroidDeviceManager.class);

    ///////////////////////////////////////////////
    // Wired Headset Plug Connected-Info Details //
    ///////////////////////////////////////////////
    protected static final String HEADSET_PLUG_NAME = "name";
    protected static final String HEADSET_PLUG_STATE = "state";
    protected static final String HEADSET_PLUG_MICROPHONE = "microphone";
    protected static final int HEADSET_PLUG_STATE_UNPLUGGED = 0;
    protected static final int HEADSET_PLUG_STATE_PLUGGED = 1;
    protected static final int HEADSET_PLUG_NO_MICROPHONE = 0;
    protected static final int HEADSET_PLUG_HAS_MICROPHONE = 1;

    ///////////////////////////////////////////////
    // Audio Device Details //
    ///////////////////////////////////////////////
    protected static final AudioDevice mHandset =
        new AudioDevice(AudioDevice.Type.HANDSET, "", "Handset");
    protected static final AudioDevice mSpeaker =
        new AudioDevice(AudioDevice.Type.SPEAKER, "", "Speaker");
    protected static final AudioDevice mWiredHeadset =
        new AudioDevice(
            AudioDevice.Type.WIRED_HEADSET,
            "",
            "3.5mm Headset");
    /**
     * The four devices are shared instances. The SCO handlers compare mRequestedDevice to
     * mBluetoothDevice by identity, and every Bluetooth headset maps to this one object.
     */
    protected static final AudioDevice mBluetoothDevice =
        new AudioDevice(
            AudioDevice.Type.BLUETOOTH_HEADSET,
            "",
            "Bluetooth");

    ///////////////////////
    // Protected Members //
    ///////////////////////
    protected Context mContext = null;
    protected AudioDeviceManagerListener mListener = null;
    protected AndroidAudioManager mAudioManager = null;
    protected BluetoothAdapter mBluetoothAdapter = null;
    protected BluetoothHeadset mBluetoothHeadset = null;
    protected BroadcastReceiver mBroadcastReceiver = null;
    protected boolean mYieldBluetoothOnPhoneCall = true;
    /**
     * Starts with the handset as both requested and configured device, so
     * setActiveDevice(mHandset) does nothing until the platform reports another route.
     */
    protected AudioDevice mRequestedDevice = mHandset;
    protected AudioDevice mConfiguredDevice = mRequestedDevice;
    protected AudioDevice mYieldedDevice = null;
    protected AudioDevice mCurrentBluetoothHeadset = null;
    protected AudioMode mAudioMode = AudioMode.NORMAL;
    protected boolean mSCOConnectionTimerRunning = false;
    /**
     * new Handler() binds to the Looper of the constructing thread; construction must happen on a
     * thread with a Looper, and the timeouts run on that thread.
     */
    protected Handler mTimerHandler = new Handler();
    protected static final int SCO_TIMEOUT = 5000;
    protected Runnable mScoConnectionRunnable =
        new Runnable() {
            public void run() {
                scoConnectionTimeout();
            }
        };
    protected boolean mWasBTInitializedOnce = false;
    protected Runnable mYieldRunnable =
        new Runnable() {
            public void run() {
                unyieldBluetooth();
            }
        };
    protected YieldState mYieldState = YieldState.INACTIVE;
    protected ScoState mSCOState = ScoState.DISCONNECTED;
    /**
     * True once a Bluetooth headset has been configured and announced to the listener.
     */
    private boolean mActiveBluetoothDeviceConfigured = false;
    private BTMgr mBluetoothMgr;

    /**
     * Filled only in the constructor and read by getCallState(). With READ_PHONE_STATE granted and
     * no foreign phone accounts it stays empty, and the call state is always IDLE.
     */
    private final Set<TelephonyManager> mTelephonyManagers = new CopyOnWriteArraySet<>();

    /** Package (internal) constructor for this object.
     *
     * @param context The Android Intent calling context
     * @param listener The AudioDeviceListener for receiving callbacks
     */
    @SuppressWarnings("deprecation")
    AndroidDeviceManager(Context context, AudioDeviceManagerListener listener) {
        mLog.logD("AndroidDeviceManager", "");
        mContext = context;
        mListener = listener;
        setAudioManager(context);

        // Chrome OS does not support Bluetooth. So we don't set
        // listeners for those events if we are on Chrome OS
        if (!MediaServicesInstance.IsChromeOSPlatform()) {
            mBluetoothMgr = new BTMgr(mAudioManager);

            // Check whether the app requests the Bluetooth permission in its manifest
            boolean hasBluetoothPermission = false;
            PackageManager packageManager = mContext.getPackageManager();
            try {
                PackageInfo info =
                    packageManager.getPackageInfo(
                        mContext.getPackageName(),
                        PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = info.requestedPermissions;
                // Checks the permissions declared in the manifest, not the ones granted at
                // runtime; BLUETOOTH applies before S, BLUETOOTH_CONNECT from S on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    hasBluetoothPermission =
                        Arrays.asList(requestedPermissions)
                            .contains(Manifest.permission.BLUETOOTH);
                } else {
                    hasBluetoothPermission =
                        Arrays.asList(requestedPermissions)
                            .contains(Manifest.permission.BLUETOOTH_CONNECT);
                }
            } catch (PackageManager.NameNotFoundException e) {
                mLog.logE(
                    "AndroidDeviceManager",
                    "packageManager.getPackageInfo(): NameNotFoundException: {0}",
                    e);
            }

            if (hasBluetoothPermission) {
                if (mAudioManager.isBluetoothScoAvailableOffCall()) {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // If the adapter is off now, the HEADSET proxy is requested later by the
                    // STATE_ON broadcast. That broadcast is only received when the Bluetooth
                    // receivers below are registered.
                    if (mBluetoothAdapter != null &&
                        mBluetoothAdapter.getState() ==
                        BluetoothAdapter.STATE_ON)
                        mBluetoothAdapter
                            .getProfileProxy(
                                mContext,
                                this,
                                BluetoothProfile.HEADSET);

                    // Called with a null adapter too; logBluetoothAdapter() skips it.
                    logBluetoothAdapter(mBluetoothAdapter);
                } else {
                    mLog.logI(
                        "AndroidDeviceManager",
                        "Bluetooth Sco not available off call");
                }
            } else {
                mLog.logW("AndroidDeviceManager", "Insufficient permissions to use Bluetooth");
            }
        }

        mBroadcastReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveEvent(intent);
                }

            };

        // register for wired headset plug in/out, is(not)incall events
        TelephonyManager systemTelephonyManager =
            (TelephonyManager)
                mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE, or under the forced condition, only the system-wide
        // TelephonyManager is watched.
        boolean useSystemTelephonyManager = false;
        if (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED) {
            mLog.logW(
                "AndroidDeviceManager",
                "Insufficient permissions to monitor individual TelephonyManagers");
            useSystemTelephonyManager = true;
        } else if (forceUseSystemTelephonyManager()) {
            mLog.logW("AndroidDeviceManager", "Force use system TelephonyManagers");
            useSystemTelephonyManager = true;
        } else {
                // Use individual TelephonyManagers for those
                // who registered PhoneAccountHandles
                TelecomManager tcm =
                    (TelecomManager)mContext.getSystemService(
                        Context.TELECOM_SERVICE);

                List<PhoneAccountHandle> accountHandles =
                    tcm.getCallCapablePhoneAccounts();
                accountHandles.addAll(
                    tcm.getSelfManagedPhoneAccounts());

                // Our own PhoneAccountHandles get skipped
                String packageName = mContext.getPackageName();

                for (PhoneAccountHandle
                    accountHandle : accountHandles) {
                    ComponentName componentName =
                        accountHandle.getComponentName();
                    String componentPackageName =
                        componentName.getPackageName();

                    // Accounts of this app are skipped, so calls placed through them never count
                    // as OFFHOOK or RINGING in getCallState() and never trigger a yield.
                    if (componentPackageName.equals(packageName)) {
                        mLog.logI(
                            "AndroidDeviceManager",
                            " Skipping TelephonyManager for {0}",
                            componentPackageName);
                        continue;
                    }

                    TelephonyManager tm = systemTelephonyManager
                        .createForPhoneAccountHandle(
                            accountHandle);

                    if (tm != null) {
                        mLog.logI(
                            "AndroidDeviceManager",
                            " Monitoring TelephonyManager for {0}",
                            componentPackageName);
                        mTelephonyManagers.add(tm);
                    } else {
                        mLog.logE(
                            "AndroidDeviceManager",
                            " Unable to monitor TelephonyManager for {0}",
                            componentPackageName);
                    }
                }
        }

        if (useSystemTelephonyManager) {
            mLog.logI("AndroidDeviceManager", " Use system TelephonyManager");
            mTelephonyManagers.add(systemTelephonyManager);
        }

        // From UPSIDE_DOWN_CAKE on, the exported flag is passed explicitly; earlier releases use
        // the two-argument overload. The same receiver instance is used for every filter.
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mContext.registerReceiver(
                mBroadcastReceiver,
                new IntentFilter(AudioManager.ACTION_HEADSET_PLUG),
                Context.RECEIVER_EXPORTED);
            mContext.registerReceiver(
                mBroadcastReceiver,
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
                Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(
                mBroadcastReceiver,
                new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
            mContext.registerReceiver(
                mBroadcastReceiver,
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }

        // Only set Bluetooth listeners if we are not running on a Chrome OS
        // device and Bluetooth functionality is available while not on a call
        if (!MediaServicesInstance.IsChromeOSPlatform()) {
            // Without off-call SCO support, no adapter, headset or SCO broadcasts are received, so
            // Bluetooth state is never tracked.
            if (mAudioManager.isBluetoothScoAvailableOffCall()) {
                // Register for Bluetooth adapter and device connected
                // state change events; check if we are already connected
                if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    mContext.registerReceiver(
                        mBroadcastReceiver,
                        new IntentFilter(
                            BluetoothAdapter.ACTION_STATE_CHANGED),
                        Context.RECEIVER_EXPORTED);
                    mContext.registerReceiver(
                        mBroadcastReceiver,
                        new IntentFilter(
                            BluetoothHeadset
                                .ACTION_CONNECTION_STATE_CHANGED),
                        Context.RECEIVER_EXPORTED);
                    mContext.registerReceiver(
                        mBroadcastReceiver,
                        new IntentFilter(
                            AudioManager
                                .ACTION_SCO_AUDIO_STATE_UPDATED),
                        Context.RECEIVER_EXPORTED);
                } else {
                    mContext.registerReceiver(
                        mBroadcastReceiver,
                        new IntentFilter(
                            BluetoothAdapter.ACTION_STATE_CHANGED));
                    mContext.registerReceiver(
                        mBroadcastReceiver,
                        new IntentFilter(
                            BluetoothHeadset
                                .ACTION_CONNECTION_STATE_CHANGED));
                    mContext.registerReceiver(
                        mBroadcastReceiver,
                        new IntentFilter(
                            AudioManager
                                .ACTION_SCO_AUDIO_STATE_UPDATED));
                }
            }
        }
    }

    /** Package (internal) function which stops the audio device manager.
     *
     * @return SUCCESS or FAIL
     */
    @Override
    synchronized boolean shutdown() {
        mLog.logD("shutdown", "");
        boolean result = true;
        // Pending yield and SCO timers are removed first, so neither runs after mAudioManager is
        // set to null below.
        mTimerHandler.removeCallbacks(mYieldRunnable);
        scoConnectionTimer(TimerAction.CANCEL);
        if (mBroadcastReceiver != null) {
            mLog.logD("shutdown", "");
            // unregisterReceiver() removes every filter registered for this receiver, so one call
            // undoes all the registerReceiver() calls in the constructor.
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        if (mBluetoothHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(
                BluetoothProfile.HEADSET,
                mBluetoothHeadset);
            mBluetoothHeadset = null;
        }

        mLog.logD("shutdown", "calling mAudioManager.setBluetoothScoOn(false)");
        mAudioManager.setBluetoothScoOn(false);
        mLog.logD("shutdown", "calling stopBluetooth()");
        stopBluetooth();
        // Most methods dereference mAudioManager without a check and must not be called after
        // shutdown().
        mAudioManager = null;
        mListener = null;
        return result;
    }

    /** Protected function which sets the audio manager.
     */
    protected void setAudioManager(Context context) {
        mLog.logI("setAudioManager", "");
        mAudioManager = new AndroidAudioManager(context);
    }

    /**
     * Decides whether to skip per-account TelephonyManagers. It is true only for a calling UID in
     * a secondary user range on one manufacturer's model family.
     */
    private static boolean forceUseSystemTelephonyManager() {
        // Returns true if running in a knox environment on a Samsung A5, else false
        int callingUid = Binder.getCallingUid();
        int callingPid = Binder.getCallingPid();
        mLog.logI(
            "forceUseSystemTelephonyManager",
            "Calling uid = {0}, calling pid = {1}",
            callingUid,
            callingPid);
        // Android UIDs are userId * 100000 + appId. The range 1,000,000 to 9,999,999 therefore
        // covers user IDs 10 to 99; for example, UID 1,010,123 is user 10, app 10123. Outside a
        // binder transaction Binder.getCallingUid() returns this process's own UID.
        boolean isRunningInKnoxEnvironment =
            (callingUid >= 1000 * 1000) && (callingUid < 10000 * 1000);
        // toLowerCase() uses the default locale, and contains() matches any model containing the
        // prefix.
        boolean isRunningOnSamsungA5 =
            Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
            Build.MODEL.toLowerCase().contains("sm-a5");
        mLog.logI(
            "forceUseSystemTelephonyManager",
            "isRunningInKnoxEnvironment = {0}, isRunningOnSamsungA5 = {1}",
            isRunningInKnoxEnvironment,
            isRunningOnSamsungA5);

        return isRunningInKnoxEnvironment && isRunningOnSamsungA5;
    }

    /** Package (internal) function which sets the audio mode.
     *
     * @param mode  The AudioMode to set: INVALID, NORMAL, RINGTONE, IN_CALL,
     * IN_COMMUNICATION
     */
    @Override
    void setMode(AudioMode mode) {
        mAudioMode = mode;
        mAudioManager.setMode(mode.intValue());
        mLog.logI("setMode", "AndroidDeviceManager.setMode({0})", mAudioMode);
    }

    /** Package (internal) function which gets the current audio mode
     *
     * @return AudioMode: INVALID, NORMAL, RINGTONE, IN_CALL, IN_COMMUNICATION
     */
    @Override
    AudioMode getMode() {
        return AudioMode.fromInt(mAudioManager.getMode());
    }

    /** Package (internal) function which gets the current
     * list of audio devices
     *
     * @return  List - the list of audio devices available
     */
    @Override
    List<AudioDevice> getDevices() {
        // Always holds exactly one of handset or wired headset, plus the speaker, plus Bluetooth
        // when a headset is connected; only the speaker is listed when IsChromeOSPlatform() is
        // true. The order is fixed.
        List<AudioDevice> audioDevices = new ArrayList<AudioDevice>();

        // Chrome OS does not support Bluetooth. So we don't
        // report devices for it
        if (MediaServicesInstance.IsChromeOSPlatform()) {
            audioDevices.add(mSpeaker);
        } else {
            // We always have a Handset (or Wired Headset) + Speaker
            if (mAudioManager.isWiredHeadsetOn()) {
                audioDevices.add(mWiredHeadset);
            } else {
                audioDevices.add(mHandset);
            }
            audioDevices.add(mSpeaker);

            if (isBluetoothDeviceAvailable()) {
                audioDevices.add(mBluetoothDevice);
            }
        }

        mLog.logI(
            "getDevices",
            "= {0}",
            TextUtils.join(", ",
                audioDevices));
        return audioDevices;
    }

    /** Package (internal) function which gets the current device which is
     * actively handling the audio stream
     *
     * @return AudioDevice - (which may differ from the user-requested one)
     */
    @Override
    AudioDevice getActiveDevice() {
        // Default to earpiece/handset
        AudioDevice activeDevice = mHandset;
        // Priority: speaker, then SCO, then wired headset; otherwise the handset, or the speaker
        // when IsChromeOSPlatform() is true.
        if (MediaServicesInstance.IsChromeOSPlatform()) {
            // For chromium the default should be speaker
            activeDevice = mSpeaker;
        }

        // NOTE: do not just use the AudioState, as this gets out of date fast
        if (mAudioManager.isSpeakerphoneOn()) {
            activeDevice = mSpeaker;
        } else if (mAudioManager.isBluetoothScoOn()) {
            // Side effect: with SCO on and a headset connected, this repairs a null
            // mCurrentBluetoothHeadset.
            if (mCurrentBluetoothHeadset != null) {
                activeDevice = mCurrentBluetoothHeadset;
            } else {
                mLog.logE(
                    "getActiveDevice",
                    " Bluetooth SCO is on but there is no BluetoothHeadset");

                // Check whether there really is no BT headset.
                // In case it is just messed with the state change we shouldn't
                // force disconnection
                if (isBluetoothDeviceAvailable()) {
                    // Failsafe - to avoid a possible null pointer
                    // Cross-fingers and re-create BT headset
                    mCurrentBluetoothHeadset =
                        mBluetoothDevice;
                    activeDevice = mCurrentBluetoothHeadset;
                }
            }
        } else if (mAudioManager.isWiredHeadsetOn()) {
            activeDevice = mWiredHeadset;
        }

        mLog.logI(
            "getActiveDevice",
            "[speaker={0} sco={1} wired={2}] selected {3}",
            mAudioManager.isSpeakerphoneOn(),
            mAudioManager.isBluetoothScoOn(),
            mAudioManager.isWiredHeadsetOn(),
            activeDevice.getName());
        return activeDevice;
    }

    /** Package (internal) function which gets the user-requested audio device
     *
     * @return AudioDevice - the device selected by the user
     */
    @Override
    AudioDevice getUserRequestedDevice() {
        AudioDevice device = mRequestedDevice;
        mLog.logD("getUserRequestedDevice", "= {0}", device);
        return device;
    }

    /** Package (internal) function which sets the audio device
     * to be used when the user has selected a device
     *
     * @return SUCCESS or FAIL
     */
    @Override
    synchronized boolean setUserRequestedDevice(AudioDevice newDevice) {
        mLog.logI(
            "setUserRequestedDevice",
            "from {0} to {1}",
            mRequestedDevice,
            newDevice);
        // A null request leaves both the requested and the configured device unchanged.
        if (newDevice == null) {
            mLog.logE("setUserRequestedDevice", "null is not a valid device");
            return false;
        }

        // If we are on a Chrome OS platform we keep the speaker device
        if (MediaServicesInstance.IsChromeOSPlatform()) {
            // The request is forced to the speaker, and the speaker is what is set below.
            mRequestedDevice = mSpeaker;
        } else {
            mRequestedDevice = newDevice;
        }

        // set device if different from current
        return setActiveDevice(mRequestedDevice);
    }

    /////////////////////////////////////
    // Protected / Private Member methods //
    /////////////////////////////////////

    /** Internal function which sets the audio device making
     * routing hardware switching adjustments as necessary.
     *
     * @return SUCCESS or FAIL
     */
    protected boolean setActiveDevice(AudioDevice newDevice) {
        AudioDevice activeDevice = getActiveDevice();
        mLog.logI(
            "setActiveDevice",
            "active: {0}, configured: {1}, new: {2}",
            activeDevice,
            mConfiguredDevice,
            newDevice);

        boolean result = false;

        // Nothing is done, and false is returned, when the new device already matches both the
        // configured route and the route the platform reports.
        if (!newDevice.equals(mConfiguredDevice) ||
            !newDevice.equals(activeDevice)) {
            boolean deviceConfigured = false;
            // Bluetooth is stopped before the speaker is turned on, so SCO does not keep the
            // route.
            if (newDevice.getType().equals(AudioDevice.Type.SPEAKER)) {
                stopBluetooth();
                mAudioManager.setSpeakerphoneOn(true);
                deviceConfigured = true;
                result = true;
            } else if (
                newDevice
                    .getType()
                    .equals(AudioDevice.Type.BLUETOOTH_HEADSET)) {
                // If connection attempt fails disconnection notification
                // will be sent; device state will be set then
                result = connectBluetoothSCO();
            } else {
                // This will take care of Handset, Wired Headset
                mAudioManager.setSpeakerphoneOn(false);
                stopBluetooth();
                deviceConfigured = true;
                result = true;
            }
            // Only speaker and handset/wired routes are configured at once. For Bluetooth,
            // mConfiguredDevice changes later, when SCO reports CONNECTED (or immediately in
            // connectBluetoothSCO() if already connected), and the true returned means only that
            // the start request was issued.
            if (deviceConfigured) updateConfiguredDevice();
        }

        return (result);
    }

    /** Protected function which updates the mConfiguredDevice when
     * it has actually been changed by the user */
    protected void updateConfiguredDevice() {
        mLog.logI(
            "updateConfiguredDevice",
            ": from {0} to {1}. BT devices = [{2}]",
            mConfiguredDevice,
            mRequestedDevice,
            getAvailableBTDevices());

        // Fires on a change of requested device, after handleDeviceDisconnection() has cleared
        // mConfiguredDevice, and every time the requested device is a Bluetooth headset. Two
        // different headsets share one AudioDevice and cannot be told apart by equals(), so the
        // Bluetooth case always re-notifies the listener.
        if (mConfiguredDevice == null ||
            !mConfiguredDevice.equals(mRequestedDevice) ||
            // User can select 2 different BT devices. The following check is
            // here to notify media stack to
            // switch on SCO
            (
                !mActiveBluetoothDeviceConfigured &&
                    (mRequestedDevice.getType()
                        == AudioDevice.Type.BLUETOOTH_HEADSET)) ||
            mRequestedDevice.getType() == AudioDevice.Type.BLUETOOTH_HEADSET) {
            mConfiguredDevice = mRequestedDevice;
            // Unmute the audio at call level once the device is configured
            setSafeMute(false);
            if (mListener != null) {
                mListener.onActiveDeviceChanged(mConfiguredDevice);
            }
            onAudioDeviceChanged(mConfiguredDevice);

            // When configured device is a bluetooth headset change
            // mActiveBluetoothDeviceConfigured to true
            if (mConfiguredDevice.getType() ==
                AudioDevice.Type.BLUETOOTH_HEADSET) {
                // Cleared by every non-Bluetooth configuration and by each new headset connection,
                // so the next SCO configuration is treated as new.
                mActiveBluetoothDeviceConfigured = true;
            } else {
                mActiveBluetoothDeviceConfigured = false;
            }
        }
    }

    /** Package (internal) function which mutes the microphone
     *
     * @param mute - mute the microphone
     */
    synchronized void setSafeMute(boolean mute) {
        mLog.logI("setSafeMute", "{0}", mute);
        if (mListener != null) {
            mListener.setSafeMute(mute);
        }
    }

    //////////////////////////////////////////////////
    // Helper Methods for Common Device Change Case //
    //////////////////////////////////////////////////
    protected final void handleDeviceConnection(
        boolean activeDeviceChanged) {
        mLog.logI(
            "handleDeviceConnection",
            "activeDeviceChanged: {0}",
            activeDeviceChanged);
        // The mute applied here is lifted by updateConfiguredDevice() once the new route is set.
        if (activeDeviceChanged) setSafeMute(true);
        sendCallbackOnAudioDeviceListChanged(activeDeviceChanged);
    }

    protected final void handleDeviceDisconnection() {
        AudioDevice activeDevice = getActiveDevice();
        mLog.logI(
            "handleDeviceDisconnection",
            " configured: {0}, active: {1}",
            mConfiguredDevice,
            activeDevice);

        // Receiving a disconnect notice but the active device still reports
        // as the configured device. This may be caused by connect/disconnect
        // happening in quick succession
        if (activeDevice != null &&
            activeDevice.equals(mConfiguredDevice)) {
            // The platform still routes to the configured device, so only the list is refreshed
            // and audio stays unmuted.
            sendCallbackOnAudioDeviceListChanged(false);
        } else {
            // Mute until a new device is configured. Clearing mConfiguredDevice makes the next
            // updateConfiguredDevice() fire regardless of which device is requested.
            setSafeMute(true);
            mConfiguredDevice = null;
            sendCallbackOnAudioDeviceListChanged(true);
        }
    }

    protected final void sendCallbackOnAudioDeviceListChanged(
        boolean activeDeviceChanged) {
        mLog.logI(
            "sendCallbackOnAudioDeviceListChanged",
            "activeDeviceChanged={0}, BT devices=[{1}]",
            activeDeviceChanged,
            getAvailableBTDevices());
        onAudioDeviceListChanged(
            getDevices(),
            activeDeviceChanged);
    }

    /** Protected parallel common code which asks the system for the
     * active Bluetooth device and compares to the current one
     *
     * @return boolean - mCurrentBluetoothHeadset != Bluetooth device
     */
    protected boolean didBluetoothDeviceChange() {

        // Save previous state
        AudioDevice previousBluetoothHeadset = mCurrentBluetoothHeadset;

        // Clear current state
        mCurrentBluetoothHeadset = null;

        // See if we can get a new active BT headset
        if (mAudioManager == null) {
            mLog.logE(
                "didBluetoothDeviceChange",
                "mAudioManager is null, this is usually an unexpected event. Returning false.");
            // After shutdown() this path leaves mCurrentBluetoothHeadset cleared rather than
            // restored.
            return false;
        }

        // A headset is searched for only while the HEADSET proxy is bound, the platform supports
        // SCO off-call, the permission is held on S+, and the adapter reports the HEADSET profile
        // connected.
        if (mAudioManager.isBluetoothScoAvailableOffCall() &&
            mBluetoothAdapter != null &&
            mBluetoothHeadset != null &&
            BTUsageAllowed() &&
            mBluetoothAdapter
                .getProfileConnectionState(BluetoothProfile.HEADSET) ==
                    BluetoothProfile.STATE_CONNECTED) {
            mLog.logD("didBluetoothDeviceChange", "Bluetooth headset connected");
            if (isBluetoothDeviceAvailable()) {
                // There's at least one connection, select this one
                mCurrentBluetoothHeadset = mBluetoothDevice;
            }
        }

        // no BT headset currently available: restore previous state
        if (mCurrentBluetoothHeadset == null) {
            // No headset was found, so the previous value is kept and no change is reported. A
            // transient query failure therefore never drops the current headset.
            mCurrentBluetoothHeadset = previousBluetoothHeadset;
            return false;

        } else {
            // If there was no previous BT headset then notifiy an update
            return (previousBluetoothHeadset != mCurrentBluetoothHeadset);
        }
    }

    /** Internal function which starts the SCO connection.
     *
     * @return SUCCESS or FAIL
     */
    protected boolean connectBluetoothSCO() {
        mLog.logD("connectBluetoothSCO", "");
        boolean result = true;

        ////////////////////////////////////////////////
        // So we have a bluetooth headset to configure //
        ////////////////////////////////////////////////

        /////////////////////////////////////////////////
        // Set Audio Mode to NORMAL then back to
        // CURRENT MODE so that VoIP can pick up
        // the change between IN_CALL and
        // IN_COMMUNICATION
        /////////////////////////////////////////////////

        mLog.logD(
            "connectBluetoothSCO",
            "calling AudioManager.setMode(AudioManager.MODE_NORMAL)");
        mAudioManager.setMode(AudioManager.MODE_NORMAL);

        mLog.logD(
            "connectBluetoothSCO",
            "calling AudioManager.setMode({0})",
            mAudioMode);
        // Writes the cached mAudioMode back. A mode set on the platform in any other way since the
        // last setMode() is replaced here.
        mAudioManager.setMode(mAudioMode.intValue());

        ///////////////////////////////////////////////////
        // Turn begin SCO connection to Headset          //
        // Starting BT can take some to
        // connect so mute the user call
        // until it comes up in the STATE change to ON //
        ///////////////////////////////////////////////////

        mAudioManager.setBluetoothScoOn(true);

        // Only a DISCONNECTED SCO state starts a new connection. CONNECTING or CONNECTED just
        // return true, so repeated requests do not call startBT() again.
        if (mSCOState == ScoState.DISCONNECTED) {
            mWasBTInitializedOnce = true;
            ///////////////////////////////////////////////////
            // The AUDIOMANAGER is not connected so don't be //
            // seduced by the BLUETOOTH device reported here //
            // we must start SCO and see what happens        //
            ///////////////////////////////////////////////////

            // Check whether BT is already connected
            Intent audioState;
            // registerReceiver() with a null receiver registers nothing and returns the last
            // sticky ACTION_SCO_AUDIO_STATE_UPDATED intent, or null if none has been sent yet.
            if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                audioState =
                    mContext.registerReceiver(
                        null,
                        new IntentFilter(
                            AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED),
                            Context.RECEIVER_EXPORTED);
            } else {
                audioState =
                    mContext.registerReceiver(
                        null,
                        new IntentFilter(
                            AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            }
            // No sticky SCO state broadcast yet means SCO is not connected
            int new_state =
                audioState != null
                    ? audioState.getIntExtra(
                        AudioManager.EXTRA_SCO_AUDIO_STATE,
                        -1)
                    : -1;
            // Any state other than CONNECTED, including -1 when there is no sticky broadcast, arms
            // the 5 s watchdog. Only a SCO CONNECTED or DISCONNECTED/ERROR broadcast, or
            // shutdown(), cancels it.
            if (new_state != AudioManager.SCO_AUDIO_STATE_CONNECTED) {

                // Start a timer to catch the case where the startBluetoothSco
                // call fails. It sometimes returns true when it should
                // have returned false (like right after shutting on/off).
                // We need something to catch
                // that and reset the audio state to SAFE
                scoConnectionTimer(TimerAction.START);
            } else {
                // Bluetooth is already connected, no need to start a timer or
                // whatever. However, we need to
                // send the notification again in order to propagate
                // mCurrentBluetoothHeadset on the media stack side
                mSCOState = ScoState.CONNECTED;
                // SCO is already up, so no CONNECTED broadcast will arrive to drive
                // updateConfiguredDevice(); it is called here directly instead. startBT() below
                // still runs, which raises the BTMgr counter.
                mCurrentBluetoothHeadset =
                    mBluetoothDevice;
                updateConfiguredDevice();
            }
            mLog.logD("connectBluetoothSCO", "calling AudioManager.startBluetoothSco()");
            // startBluetoothSco() can throw a NullPointerException
            try
            {
                mBluetoothMgr.startBT();
            }
            catch (NullPointerException e)
            {
                mLog.logE(
                    "connectBluetoothSCO",
                    "AudioManager.startBluetoothSco() NullPointerException: {0}",
                    e);
                // A watchdog armed above stays posted, so scoConnectionTimeout() will still mute
                // and report BLUETOOTH_SCO_FAILED after 5 s.
                result = false;
            }

        } else {
            mLog.logI("connectBluetoothSCO", "SCO is already in state: {0}", mSCOState);
        }
        return result;
    }

    /** Internal function which stops the SCO connection.
     *
     * @return SUCCESS or FAIL
     */
    protected boolean disconnectBluetoothSCO() {

        mLog.logI("disconnectBluetoothSCO", "");

        // if Blutooth is still on then it is not overriden
        // AUDIOMANAGER will shut Bluetooth off from underneath if android device
        // is disconnecting
        if (mAudioManager.isBluetoothScoOn() ||
            (mBluetoothMgr != null && mBluetoothMgr.isActive())) {
            mLog.logI("disconnectBluetoothSCO", "calling AudioManager.stopBluetoothSco()");
            mAudioManager.setBluetoothScoOn(false);
            mBluetoothMgr.stopBT();
        }
        return true;
    }

    /** Public function which turns Bluetooth SCO routing off
     * so that it can later be restored.
     *
     * yieldBluetooth()'s partner is -> unyieldBluetooth()
     */
    @Override
    public boolean yieldBluetooth() {
        mLog.logD("yieldBluetooth", "");
        boolean result = false;

        if (mAudioManager.isBluetoothScoOn()) {
            mLog.logD("yieldBluetooth", "calling AudioManager.setBluetoothScoOn(false)");
            mAudioManager.setBluetoothScoOn(false);
            result = true;
        }

        return result;
    }

    /** Public function which stops the SCO
     * connection.
     */
    public boolean stopBluetooth() {
        mLog.logI("stopBluetooth", "");
        return disconnectBluetoothSCO();
    }

    //////////////////
    // Event Timers //
    //////////////////

    protected enum TimerAction {
        START,
        CANCEL
    }

    protected synchronized void scoConnectionTimer(TimerAction start) {
        if (start == TimerAction.START) {
            mSCOConnectionTimerRunning = true;
            // postDelayed() takes milliseconds, so SCO_TIMEOUT gives the SCO start 5 seconds.
            mTimerHandler.postDelayed(
                mScoConnectionRunnable,
                SCO_TIMEOUT);
        } else {
            mSCOConnectionTimerRunning = false;
            mTimerHandler.removeCallbacks(mScoConnectionRunnable);
        }
    }

    ///////////////////////////////////////////////////////
    // Timeout function for startBluetoothSco() timeout //
    ///////////////////////////////////////////////////////
    protected synchronized void scoConnectionTimeout() {
        // Android BUG: after turning bluetooth off then on again
        // startBluetoothSco returns TRUE (SUCCESS)
        // but then clients receieve SCO ERROR
        if (mSCOConnectionTimerRunning) {
            // we haven't canceled the timer so therefore have not suceeeded.
            // Reset the state values back to a SAFE state so connections can be
            // re-estabilished
            mSCOConnectionTimerRunning = false;
            // Clearing the flag before acting makes a late second run a no-op. A cancel that races
            // with a posted run also leaves the flag false, so the run does nothing.
            mLog.logE(
                "scoConnectionTimeout",
                "startBluetoothSco() failed - setting SafeState");
            setSafeMute(true);
            stopBluetooth();
            onAudioDeviceError(AudioDeviceError.BLUETOOTH_SCO_FAILED);
        }
    }

    ///////////////////////////////////////
    // Unecessary BT listeners           //
    //                                   //
    // We Just need to keep a reference  //
    // to close the listener             //
    ///////////////////////////////////////
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {

        if (profile == BluetoothProfile.HEADSET) {

            mLog.logI("onServiceConnected", "");
            // Close any existing BT headset listener
            if (mBluetoothHeadset != null) {
                mLog.logI(
                    "onServiceConnected",
                    "calling mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET)");
                mBluetoothAdapter.closeProfileProxy(
                    BluetoothProfile.HEADSET,
                    mBluetoothHeadset);
            }
            // The previous proxy is closed above before being replaced, so at most one HEADSET
            // proxy is held.
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            // Only a newly found headset (none before, one now) triggers a list callback; the
            // active route is not treated as changed.
            if (didBluetoothDeviceChange()) {
                handleDeviceConnection(false);
            }
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {

        if (profile == BluetoothProfile.HEADSET) {
            mLog.logI("onServiceDisconnected", "");

            if (mBluetoothHeadset != null) {
                mBluetoothAdapter.closeProfileProxy(
                    BluetoothProfile.HEADSET,
                    mBluetoothHeadset);
            }
            mBluetoothHeadset = null;
            // Without the proxy no headset is listed: a current one is gone.
            if (mCurrentBluetoothHeadset != null) {
                clearActiveBluetoothDevice();
                handleDeviceDisconnection();
            }
        }
    }

    protected void onReceiveEvent(Intent intent) {
        String action = intent.getAction();
        mLog.logD("onReceiveEvent", "Action: {0}", action);
        ////////////////////////////////////////////////////////
        // Now determine what it is and dispatch it           //
        ////////////////////////////////////////////////////////

        if (AudioManager.ACTION_HEADSET_PLUG.equals(action))
            onAudioManagerHeadsetPlug(intent);
        else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            onBluetoothAdapterStateChanged(intent);
        else if (
            BluetoothHeadset
                .ACTION_CONNECTION_STATE_CHANGED
                .equals(action))
            onBluetoothHeadsetConnectionStateChanged(intent);
        else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action))
            onAudioManagerScoAudioStateUpdated(intent);
        else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action))
            onPhoneStateChanged(intent);
        else {
            mLog.logE("onReceiveEvent", "unexpected Action: {0}", action);
        }
    }

    /** Use for BLUETOOTH adapter connection state changes only.
     *
     * @param intent
     */
    protected void onBluetoothAdapterStateChanged(
        Intent intent) {
        int new_state =
            intent.getIntExtra(
                BluetoothAdapter.EXTRA_STATE,
                -1);
        int old_state =
            intent.getIntExtra(
                BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                -1);

        mLog.logD(
            "onBluetoothAdapterStateChanged",
            "from {0} to {1}",
            bluetoothAdapterStateString(old_state),
            bluetoothAdapterStateString(new_state));

        switch (new_state) {
            // Everything changed, reverting to SAFE state
            case BluetoothAdapter.STATE_OFF:
            // TURNING_OFF is handled like OFF, so the route is dropped before the adapter is fully
            // down.
            case BluetoothAdapter.STATE_TURNING_OFF:

                // If Bluetooth is off, all other devices are off as well
                clearActiveBluetoothDevice();
                handleDeviceDisconnection();
                break;
            // The proxy is requested again when the adapter comes on; onServiceConnected() then
            // reports any headset already connected. Without this, a headset connected before the
            // adapter came on would go unseen.
            case BluetoothAdapter.STATE_ON:
                // Notify, that we have new devices list and if one of them was
                // connected, then notify about it
                mBluetoothAdapter.getProfileProxy(
                    mContext,
                    this,
                    BluetoothProfile.HEADSET);
                break;
            default:
                break;
        }
    }

    protected void clearActiveBluetoothDevice() {
        mCurrentBluetoothHeadset = null;
    }

    /**
     * True when the bound HEADSET proxy reports at least one connected device, whether or not its
     * SCO audio is up; false while no proxy is bound.
     */
    protected boolean isBluetoothDeviceAvailable() {
        boolean isBTAvailable = false;
        if (mBluetoothHeadset != null) {
            List<BluetoothDevice> devices =
                getBTConnectedDevices(mBluetoothHeadset);
            if (devices.size() > 0) {
                isBTAvailable = true;
            }
        }
        return isBTAvailable;
    }

    /**
     * True when any connected headset has SCO audio up.
     */
    protected boolean isAnyBTAudioConnectionActive() {
        boolean isAudioActive = false;
        if (mBluetoothHeadset != null) {
            List<BluetoothDevice> devices =
                getBTConnectedDevices(mBluetoothHeadset);
            for (BluetoothDevice device: devices) {
                if (mBluetoothHeadset
                    .isAudioConnected(device)) {
                    // At least one BT audio is active
                    isAudioActive = true;
                    break;
                }
            }
        }
        return isAudioActive;
    }

    ///////////////////////////////////////////
    // Use for BLUETOOTH connection changes  //
    ///////////////////////////////////////////
    protected void onBluetoothHeadsetConnectionStateChanged(
        Intent intent) {
        int new_state =
            intent.getIntExtra(
                BluetoothHeadset.EXTRA_STATE,
                -1);
        int prev_state =
            intent.getIntExtra(
                BluetoothHeadset.EXTRA_PREVIOUS_STATE,
                -1);
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        List<BluetoothDevice> devices = null;
        if (mBluetoothHeadset != null) {
            devices = getBTConnectedDevices(mBluetoothHeadset);
        }
        // Headset states share the values of the BluetoothAdapter connection constants, so the
        // adapter string helper labels them correctly.
        mLog.logI(
            "onBluetoothHeadsetConnectionStateChanged",
            " Device={0} changed state from {1} to {2}. BT devices=[{3}]",
            (device != null)? device.getName(): "null",
            bluetoothAdapterConnectionStateString(prev_state),
            bluetoothAdapterConnectionStateString(new_state),
            getAvailableBTDevices());

        switch (new_state) {
            case BluetoothHeadset.STATE_CONNECTED:
                // Each new headset connection makes the next Bluetooth configuration notify again,
                // even if the requested device is already Bluetooth.
                mActiveBluetoothDeviceConfigured = false;
                mCurrentBluetoothHeadset = mBluetoothDevice;
                // Only the first connected headset changes the reported list; a second one adds no
                // new entry because all headsets map to the single mBluetoothDevice.
                if (devices != null && devices.size() == 1) {
                    // New active device was connected, notify about it
                    sendCallbackOnAudioDeviceListChanged(false);
                }
                break;
            case BluetoothHeadset.STATE_DISCONNECTED:
                // Reset active device only if there were no other connected
                // devices
                if (mCurrentBluetoothHeadset != null) {
                    // Other headsets still connected keep the shared Bluetooth device current.
                    if (isBluetoothDeviceAvailable()) {
                        mCurrentBluetoothHeadset = mBluetoothDevice;
                    } else {
                        mCurrentBluetoothHeadset = null;
                    }
                }

                // If the list of connected Bluetooth devices is now empty AND
                // setBluetoothScoOn(false)
                // was called then the following will be true, and we
                // can notify the change.
                // Otherwise, media can't be notified from here.
                // Note: when the active state is "connected", if BT is disabled
                // (Airplane mode, etc.) then
                // the Media Stack cannot re-connect BT SCO
                // (startBluetoothSco will fail) and cannot call
                // setBluetoothScoOn(false). So this should
                // really be posted from here.
                if ((devices == null || devices.size() == 0) &&
                    mSCOState == ScoState.DISCONNECTED) {
                    handleDeviceDisconnection();
                }

                break;
            default:
                break;
        }
    }

    /////////////////////////////////////////////
    // This only receieves WIRED headset changes
    /////////////////////////////////////////////
    protected void onAudioManagerHeadsetPlug(Intent intent) {
        // this captures wired headsets only
        int state = intent.getIntExtra(HEADSET_PLUG_STATE, -1);
        String name = intent.getStringExtra(HEADSET_PLUG_NAME);
        // A missing "microphone" extra reads as -1 and counts as having a microphone; only an
        // explicit 0 means none.
        boolean hasMicrophone =
            (
                intent.getIntExtra(
                    HEADSET_PLUG_MICROPHONE,
                    -1) != HEADSET_PLUG_NO_MICROPHONE);

        mLog.logD(
            "onAudioManagerHeadsetPlug",
            ": ''{0}'' plugged: {1} has-microphone: {2}",
            name,
            state,
            hasMicrophone);

        // States other than 0 and 1, including -1 for a missing extra, are only logged.
        if (state == HEADSET_PLUG_STATE_UNPLUGGED)
            handleDeviceDisconnection();
        else if (state == HEADSET_PLUG_STATE_PLUGGED)
            handleDeviceConnection(false);
        else
            mLog.logW("onAudioManagerHeadsetPlug",
                ": ''{0}'' unknown-state: {1}",
                name, state);
    }

    /** This receieves BLUETOOTH SCO state changes
     *
     * @param intent
     */
    protected void onAudioManagerScoAudioStateUpdated(
        Intent intent) {
        // Indicates a change in Audio Manager. This
        // intent will contain both the
        // current state and the previous state.

        int new_state =
            intent.getIntExtra(
                AudioManager.EXTRA_SCO_AUDIO_STATE,
                -1);
        int old_state =
            intent.getIntExtra(
                AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,
                -1);

        mLog.logI(
            "onAudioManagerScoAudioStateUpdated",
            " Bluetooth SCO switched from {0} to {1}. BT devices=[{2}]",
            audioManagerScoAudioStateString(old_state),
            audioManagerScoAudioStateString(new_state),
            getAvailableBTDevices());

        // SCO broadcasts are ignored until connectBluetoothSCO() has set this flag, so SCO changes
        // driven by other apps never touch mSCOState or the configured device. The flag is cleared
        // again on ERROR with no headset, and on every DISCONNECTED.
        if (mWasBTInitializedOnce) {
            switch (new_state) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                    mSCOState = ScoState.CONNECTING;
                    break;

                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    // SCO switched ON: cancel timer, update mSCOState;
                    // notify
                    scoConnectionTimer(TimerAction.CANCEL);

                    mSCOState = ScoState.CONNECTED;
                    if (isBluetoothDeviceAvailable()) {
                        mCurrentBluetoothHeadset = mBluetoothDevice;
                    }

                    updateConfiguredDevice();
                    break;

                case AudioManager.SCO_AUDIO_STATE_ERROR:
                    mLog.logW(
                        "onAudioManagerScoAudioStateUpdated",
                        ": {0}",
                        audioManagerScoAudioStateString(new_state));

                    // Someone tried to switch us to BT but we can't support it
                    scoConnectionTimer(TimerAction.CANCEL);

                    mSCOState = ScoState.DISCONNECTED;

                    // With a headset still connected, the ERROR only resets mSCOState to
                    // DISCONNECTED, so a later connectBluetoothSCO() can try again. Teardown and
                    // the disconnection callback happen only when no headset remains.
                    if (!isBluetoothDeviceAvailable()) {
                        mWasBTInitializedOnce = false;
                        stopBluetooth();
                        handleDeviceDisconnection();
                    }
                    break;

                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    //////////////////////////////////////////////////////////
                    // This is the response to the stopBluetoothSco() call. //
                    // A DISCONNECT here can occur in any state             //
                    //////////////////////////////////////////////////////////

                    // SCO is OFF, we can start switching to another device as
                    // required
                    scoConnectionTimer(TimerAction.CANCEL);
                    // Read the previous SCO state before it is overwritten below. A DISCONNECTED
                    // that follows CONNECTING means the connection attempt failed rather than
                    // being torn down on request.
                    boolean isPrevStateConnecting = mSCOState == ScoState.CONNECTING;
                    mSCOState = ScoState.DISCONNECTED;
                    mWasBTInitializedOnce = false;
                    stopBluetooth();

                    // SCO connection is off - apply requested motion
                    // NOTE: this must save and then post pending device
                    // change

                    if (isBluetoothDeviceAvailable()
                            && getCallState() == TelephonyManager.CALL_STATE_RINGING
                            && mRequestedDevice == mBluetoothDevice) {
                        // The call is ringing while the requested Bluetooth headset is still
                        // connected, so losing SCO here is treated as yielding to the call rather
                        // than as a device loss. The requested device is recorded as yielded and
                        // the state set to ACTIVE without any notification. When the call state
                        // later leaves OFFHOOK/RINGING, onPhoneStateChanged() posts
                        // unyieldBluetooth() to restore it.
                        synchronized (this) {
                            mYieldedDevice = mRequestedDevice;
                            mYieldState = YieldState.ACTIVE;
                        }
                        // break out of the whole thing!!
                        return;
                    }

                    // If we tried to connect an SCO but failed - notify an error
                    if (mRequestedDevice == mBluetoothDevice && isPrevStateConnecting) {
                        // SCO failed while the requested device is the shared Bluetooth instance
                        // (identity comparison), so an error is reported and the device-list
                        // callback is skipped. The caller learns of the failure only through
                        // onAudioDeviceError().
                        onAudioDeviceError(AudioDeviceError.BLUETOOTH_SCO_FAILED);
                        return;
                    }

                    // If we disconnected SCO then selected another device
                    // which is not available during this call -
                    // notify that there is no longer a configured device (OR
                    // notify about unavailable state.)
                    // sendCallbackOnAudioDeviceListChanged takes care of
                    // setting mConfiguredDevice = active if it is available
                    // If a different BT headset is available do nothing
                    if (isBluetoothDeviceAvailable() && mRequestedDevice != mBluetoothDevice) {

                        // Another Bluetooth headset is still connected and the user has moved to a
                        // non-Bluetooth device, so nothing needs announcing here.
                        return;
                    }

                    // Notify about unavailable mRequestedDevice
                    handleDeviceDisconnection();
                    break;
                default:
                    mLog.logW(
                        "onAudioManagerScoAudioStateUpdated",
                        ": {0}",
                        audioManagerScoAudioStateString(new_state));
                    break;
            }
        }
    }

    @Override
    public boolean setYieldBluetoothOnPhoneCall(boolean yieldBluetoothOnPhoneCall) {
        mLog.logD("setYieldBluetoothOnPhoneCall", ": {0}", yieldBluetoothOnPhoneCall);
        mYieldBluetoothOnPhoneCall = yieldBluetoothOnPhoneCall;
        return true;
    }

    @Override
    public boolean isYieldBluetoothOnPhoneCall() {
        boolean result = mYieldBluetoothOnPhoneCall;
        mLog.logD("isYieldBluetoothOnPhoneCall", "= {0}", result);
        return result;
    }

    /** Protected function which restores the device that was
     * yielded during a phone call.
     *
     * unyieldBluetooth()'s partner is -> yieldBluetooth()
     */
    protected synchronized void unyieldBluetooth() {
        // Acts only on the transition posted by onPhoneStateChanged(). Mode, mute and the yield
        // record are restored together under the object lock.
        if (mYieldState.equals(YieldState.DEACTIVATING)) {
            mAudioManager.setMode(mAudioMode.intValue());
            if (mYieldedDevice != null &&
                mYieldedDevice.equals(mCurrentBluetoothHeadset)) {
                // SCO routing is still reported on, so only the SCO link is restarted. Otherwise
                // the full route switch runs through setActiveDevice().
                if (getActiveDevice().equals(mYieldedDevice)) {
                    connectBluetoothSCO();
                } else {
                    setActiveDevice(mYieldedDevice);
                }
            }
            // The unmute runs even when the yielded device was not Bluetooth or is no longer
            // connected.
            setSafeMute(false);
            mYieldState = YieldState.INACTIVE;
            mYieldedDevice = null;
        }
    }

    /** Combined call state of all monitored TelephonyManagers:
     * OFFHOOK wins over RINGING, which wins over IDLE
     */
    protected int getCallState() {
        int retState = TelephonyManager.CALL_STATE_IDLE;
        // OFFHOOK on any manager wins at once; otherwise RINGING beats IDLE. For example,
        // [RINGING, IDLE, OFFHOOK] gives OFFHOOK, [IDLE, RINGING] gives RINGING, and an empty set
        // gives IDLE.
        for (TelephonyManager telephonyManager : mTelephonyManagers) {
            int currManagerState = telephonyManager.getCallState();
            if (currManagerState == TelephonyManager.CALL_STATE_OFFHOOK) {
                retState = TelephonyManager.CALL_STATE_OFFHOOK;
                break;
            }
            if (currManagerState == TelephonyManager.CALL_STATE_RINGING &&
                retState == TelephonyManager.CALL_STATE_IDLE) {
                retState = TelephonyManager.CALL_STATE_RINGING;
            }
        }
        return retState;
    }

    protected synchronized void onPhoneStateChanged(Intent intent) {
        if (getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            // Entering a call: the current requested device is muted and remembered. A repeated
            // OFFHOOK while ACTIVE changes nothing, so mYieldedDevice keeps the first value.
            if (!mYieldState.equals(YieldState.ACTIVE)) {
                setSafeMute(true);
                mYieldedDevice = mRequestedDevice;
                // SCO routing is dropped only when yielding is enabled, SCO is on, and the
                // platform is not already in MODE_IN_CALL. In every other case only the mute and
                // the yield record apply.
                if (mYieldBluetoothOnPhoneCall &&
                    mAudioManager.isBluetoothScoOn() &&
                    mAudioManager.getMode() != AudioManager.MODE_IN_CALL) {
                    yieldBluetooth();
                }
                mYieldState = YieldState.ACTIVE;
            }
        } else if (mYieldState.equals(YieldState.ACTIVE)) {
            // Restore the yielded device shortly after the phone call ends
            mYieldState = YieldState.DEACTIVATING;
            // Removing first keeps only one pending restore. If OFFHOOK returns within the 200 ms,
            // the state goes back to ACTIVE and the posted runnable then does nothing, because it
            // only acts in DEACTIVATING.
            mTimerHandler.removeCallbacks(mYieldRunnable);
            mTimerHandler.postDelayed(mYieldRunnable, 200L);
        }
    }

    // HELPERS ----------------------------------------

    @Override
    void onCodecTypeChanged(boolean wideband) {}

    @Override
    void setRecordingStateOn(boolean state, int sessionId) {}

    @Override
    void setPlaybackStateOn(boolean state, int sessionId) {}

    protected void logBluetoothAdapter(BluetoothAdapter adapter) {

        // On S and later the adapter getters used here need runtime Bluetooth permissions, so
        // nothing is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;
        if (adapter != null) {
            int scanMode = adapter.getScanMode();
            int headsetConnectionState =
                adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            mLog.logI(
                "logBluetoothAdapter",
                "name: ''{0}'', address: {1}, headset-connection-state: {2}, scan-mode: {3}, enabled: {4}, discovering: {5}",
                adapter.getName(),
                adapter.getAddress(),
                bluetoothAdapterConnectionStateString(
                    headsetConnectionState),
                bluetoothAdapterScanModeString(scanMode),
                adapter.isEnabled(),
                adapter.isDiscovering());
        }
    }

    /**
     * Per-device connection states are included only for a BluetoothHeadset profile.
     */
    protected String logBluetoothProfile(BluetoothProfile profile) {
        String result = "";
        if (profile != null) {
            BluetoothHeadset headset = null;
            String type = "<unknown>";
            try {
                if (profile instanceof BluetoothA2dp) {
                    type = "BluetoothA2dp";
                } else if (profile instanceof BluetoothHeadset) {
                    headset = (BluetoothHeadset) profile;
                    type = "BluetoothHeadset";
                } else if (profile instanceof BluetoothHealth) {
                    type = "BluetoothHealth";
                }
            } catch (Exception e) {
            }
            result += "type: " + type;

            List<BluetoothDevice> devices =
                getBTConnectedDevices(profile);
            if (devices != null) {
                result += " connected-devices: " + devices.size();
                if (devices != null && devices.size() != 0) {
                    for (BluetoothDevice device: devices)
                        result += " " + logBluetoothDevice(device, headset) + ", ";
                }
            } else {
                result += " connected-devices: null";
            }
        }
        return result;
    }

    protected String logBluetoothDevice(BluetoothDevice device, BluetoothHeadset headset) {
        String result = "";
        if (device != null) {
            String extraInfo = "";
            if (headset != null) {
                int connectionState = headset.getConnectionState(device);
                extraInfo =
                    " connection-state: " +
                        bluetoothAdapterConnectionStateString(connectionState);
            }
            result += "name: '" + device.getName() + "' address: " + device.getAddress() +
                " bond-state: " + device.getBondState() + extraInfo;
        }
        return result;
    }

    // Convert some numeric state values into strings that are more user
    // friendly
    // in displayed text
    protected static String bluetoothAdapterStateString(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
        }
        return "unknown BluetoothAdapter State " + state;
    }

    protected static String bluetoothAdapterScanModeString(int state) {
        switch (state) {
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                return "SCAN_MODE_CONNECTABLE";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                return "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
            case BluetoothAdapter.SCAN_MODE_NONE:
                return "SCAN_MODE_NONE";
        }
        return "unknown BluetoothAdapter Scan mode " + state;
    }

    protected static String bluetoothAdapterConnectionStateString(
        int state) {
        switch (state) {
            case BluetoothAdapter.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothAdapter.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothAdapter.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothAdapter.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
        }
        return "unknown BluetoothAdapter Connection state " + state;
    }

    protected static String bluetoothProfileConnectionStateString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
        }
        return "unknown BluetoothProfile Connection state " + state;
    }

    protected static String audioManagerScoAudioStateString(int state) {
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                return "SCO_AUDIO_STATE_CONNECTING";
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                return "SCO_AUDIO_STATE_CONNECTED";
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                return "SCO_AUDIO_STATE_DISCONNECTED";
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                return "SCO_AUDIO_STATE_ERROR";
        }
        return "unknown AudioManager SCO state " + state;
    }

    protected static String telephonyManagerCallStateString(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                return "CALL_STATE_IDLE";
            case TelephonyManager.CALL_STATE_RINGING:
                return "CALL_STATE_RINGING";
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return "CALL_STATE_OFFHOOK";
        }
        return "unknown TelephonyManager Call state " + state;
    }

    /**
     * One entry per connected headset, for example "#0 Name (STATE_CONNECTED, audio_connected:
     * yes); ". Empty while no proxy is bound.
     */
    private String getAvailableBTDevices() {
        StringBuilder sb = new StringBuilder(100);
        if (mBluetoothHeadset != null) {
            List<BluetoothDevice> devices =
                getBTConnectedDevices(mBluetoothHeadset);
            for (int i = 0; i < devices.size(); i++) {
                BluetoothDevice device = devices.get(i);
                String deviceInfo =
                    String.format(
                        "#%d %s (%s, audio_connected: %s); ",
                        i,
                        device.getName(),
                        bluetoothProfileConnectionStateString(
                            mBluetoothHeadset.getConnectionState(
                                device)),
                        mBluetoothHeadset.isAudioConnected(
                            device) ? "yes" : "no");
                sb.append(deviceInfo);
            }
        }
        return sb.toString();
    }

    /**
     * Every connected-device query in this class goes through this one method.
     */
    protected List<BluetoothDevice> getBTConnectedDevices(BluetoothProfile profile)
    {
        return profile.getConnectedDevices();
    }

    private boolean BTUsageAllowed() {
        boolean bAllowed = true;
        // Before S, no runtime Bluetooth permission exists, so use is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bAllowed =
                mContext.checkSelfPermission(
                    Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED;
        }

        mLog.logI(
            "BTUsageAllowed",
            "Android version {0}, allowed to use BT features: {1}",
            Build.VERSION.SDK_INT,
            bAllowed);

        return bAllowed;
    }

    /**
     * Counts SCO start and stop requests so that disconnectBluetoothSCO() still stops SCO after a
     * start the platform has not yet reported. Two starts then one stop leave the count at 1, and
     * isActive() stays true.
     */
    private class BTMgr {
        private int mScoCounter = 0;
        private AndroidAudioManager mAudioMgr;

        public BTMgr(AndroidAudioManager audioMgr) {
            mAudioMgr = audioMgr;
        }

        public void startBT() {
            mScoCounter++;
            mAudioMgr.startBluetoothSco();

            mLog.logI(
                "startBT",
                "SCO start/stop counter {0}",
                mScoCounter);
            if (mScoCounter > 1)
                mLog.logW(
                    "startBT",
                    "SCO hasn't been stopped before start, startsCount: {0}",
                    mScoCounter);
        }

        public void stopBT() {
            // The count is lowered unconditionally, so stopBT() without a matching startBT() takes
            // it below zero.
            mScoCounter--;
            mAudioMgr.stopBluetoothSco();

            mLog.logI(
                "stopBT",
                "Bluetooth start/stop counter {0}",
                mScoCounter);
            if (mScoCounter > 0) {
                mLog.logW(
                    "stopBT",
                    "SCO has been started more then once, startsCount: {0}",
                    mScoCounter);
            }
        }

        public boolean isActive() {
            return mScoCounter > 0;
        }
    }

    /**
     * INACTIVE means no call yield is pending, ACTIVE means a call holds the route, and
     * DEACTIVATING means the call ended and a restore is posted.
     */
    protected enum YieldState {
        INACTIVE,
        DEACTIVATING,
        ACTIVE
    }

    /**
     * Tracks SCO as reported by broadcasts after connectBluetoothSCO(). Only DISCONNECTED allows a
     * new start.
     */
    protected enum ScoState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }
}

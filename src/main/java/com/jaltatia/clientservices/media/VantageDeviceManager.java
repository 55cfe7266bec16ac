/*
 * Adapts the parent Android device manager to a desk phone platform whose audio HAL takes voice
 * routing as string parameters and reports cradle and handset state through system properties and
 * broadcasts. The constructor reads the platform version and cradle type, registers the broadcast
 * receiver and an audio device callback, and starts with the RJ9 headset as both requested and
 * configured device. Wired and USB sink changes, cradle intents and Bluetooth handset state
 * changes all end in the parent's handleDeviceConnection or handleDeviceDisconnection, and
 * getDevices rebuilds the selectable list from the cradle type and the current USB, Bluetooth and
 * wireless handset entries. Routing is written as "voice_device=..." and read back from
 * "active_device", so vantageDeviceString and getVantageActiveDevice must use the same strings,
 * and shutdown must run so the callback is unregistered.
 */
package com.jaltatia.clientservices.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * Device manager implementation for Vantage devices.
 */
class VantageDeviceManager extends AndroidDeviceManager {

    /**
     * Shared by every instance; it is always first in getDevices and is the fallback of
     * getVantageActiveDevice whenever the HAL value cannot be matched to a present device.
     */
    private static final AudioDevice mRJ9Headset = new AudioDevice(AudioDevice.Type.RJ9_HEADSET, "", "RJ9 Headset");
    private static final AudioDevice mWirelessHeadset = new AudioDevice(AudioDevice.Type.WIRELESS_HANDSET, "", "J100");
    private static final Logger mLog = Logger.getInstance(VantageDeviceManager.class);

    // System properties of the platform HAL
    private static final String PROPERTY_CRADLE_TYPE = "jaltatia.audio.cradle.type";
    /**
     * Read by didBluetoothDeviceChange and compared with BluetoothAdapter.STATE_CONNECTED before a
     * handset found by the headset profile is accepted.
     */
    private static final String PROPERTY_BT_HANDSET_STATE = "jaltatia.audio.bt.handset.state";
    /**
     * Parsed by getVantageVersion, which expects a part of the form R<major>_<minor> somewhere in
     * the value.
     */
    private static final String PROPERTY_VANTAGE_VERSION = "ro.jaltatia.release.version";

    // Custom entities of the platform HAL
    private static final String CRADLE_DETECT_INTENT = "com.jaltatia.endpoint.platform.CRADLE_DETECT";
    /**
     * When the extra is absent, onReceiveEvent stores -1, which matches no cradle constant and so
     * triggers neither connection nor disconnection.
     */
    private static final String CRADLE_TYPE_EXTRA = "com.jaltatia.endpoint.platform.extra.CRADLE_TYPE";
    private static final int CRADLE_TYPE_NONE = 0;  // from cradle detect
    private static final int CRADLE_TYPE_WIRED_HS = 1;  // from cradle detect
    private static final int CRADLE_TYPE_BT_HS = 2;  // BT state
    private static final int USB_AUDIO_INTERFACE_SUBCLASS_STREAMING = 2;

    // Name prefix of the J100 handset
    private static final String JALTATIA_HANDSET_NAME = "Jaltatia J100";
    // BT_HANDSET_CONNECTION_STATE is only used before Vantage version 3.1
    private static final String BT_HANDSET_CONNECTION_STATE = "com.jaltatia.endpoint.platform.BT_HANDSET_CONNECTION_STATE";

    // Version enumeration
    private static final VantageVersion VANTAGE_VERSION_3_1 = new VantageVersion(3, 1);

    /**
     * Last known cradle type, first from the property and then from each cradle intent;
     * onReceiveEvent compares the old and new value to find transitions, and getDevices uses it to
     * decide whether the wired and wireless handsets are listed.
     */
    private int mVantageCradleType = CRADLE_TYPE_NONE;

    // bluetooth device, if any, represented by AudioDevice.Type.WIRELESS_HANDSET
    private AudioDevice mCurrentWirelessHandset = null;
    /**
     * Built lazily by getDevices and cleared by the removal callback, so the same object is
     * returned for a USB device while it stays attached and getVantageActiveDevice can hand it
     * back.
     */
    private AudioDevice mCurrentUsbHeadset = null;

    // Vantage Version
    private VantageVersion mVantageVersion;

    /**
     * Only sinks of wired headset or USB type count; all other types, and all sources, are only
     * logged.
     */
    AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // Collected over the whole batch so that at most one connection is announced per
            // callback, however many matching sinks arrive together.
            boolean headsetAdded = false;
            int len = addedDevices.length;
            for (int idx = 0; idx < len; idx++) {
                AudioDeviceInfo device = addedDevices[idx];
                mLog.logI("onAudioDevicesAdded", "type: {0}", device.getType());
                if (device.isSink()) {

                    switch (device.getType()) {
                        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                             mLog.logI("onAudioDevicesAdded", "added wired headset");
                             headsetAdded = true;
                             break;

                        case AudioDeviceInfo.TYPE_USB_HEADSET:
                        case AudioDeviceInfo.TYPE_USB_DEVICE:
                            mLog.logI("onAudioDevicesAdded", "added USB headset");
                            headsetAdded = true;
                            break;

                        default:
                            mLog.logI("onAudioDevicesAdded", "unknown device type: {0}", device.getType());
                            break;
                    }
                }
            }
            if (headsetAdded) {
                // The false argument is passed through unchanged to the parent's connection
                // handling.
                handleDeviceConnection(false);
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            boolean headsetRemoved = false;
            int len = removedDevices.length;
            for (int idx = 0; idx < len; idx++) {
                AudioDeviceInfo device = removedDevices[idx];
                mLog.logI("onAudioDevicesRemoved", "type: {0}", device.getType());
                if (device.isSink()) {
                    switch (device.getType()) {

                        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                            mLog.logI("onAudioDeviceRemoved", "removed wired headset");
                            headsetRemoved = true;
                            break;

                        case AudioDeviceInfo.TYPE_USB_HEADSET:
                        case AudioDeviceInfo.TYPE_USB_DEVICE:
                            // Dropping the entry lets the next getDevices call build a new one
                            // from whichever USB sink is then present, with its own id and product
                            // name.
                            mCurrentUsbHeadset = null;
                            headsetRemoved = true;
                            mLog.logI("onAudioDeviceRemoved", "removed USB headset");
                            break;

                        default:
                            mLog.logI("onAudioDeviceRemoved", "unknown device type: {0}", device.getType());
                            break;
                    }
                }
            }
            if (headsetRemoved) {
                // As with additions, a batch that removes several headsets still leads to a single
                // disconnection call.
                handleDeviceDisconnection();
            }
        }
    };

    /**
     * The version is read first because it decides whether the legacy handset intent is subscribed
     * to here and accepted later in onReceiveEvent.
     */
    VantageDeviceManager(Context context, AudioDeviceManagerListener listener) {
        super(context, listener);
        mVantageVersion = getVantageVersion();
        mRequestedDevice = mRJ9Headset;
        mConfiguredDevice = mRequestedDevice;
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From Android 14 a receiver for broadcasts sent by other apps must be registered with
            // an explicit export flag; the cradle intent comes from the platform, so it is
            // registered exported.
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(CRADLE_DETECT_INTENT), Context.RECEIVER_EXPORTED);
        } else
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(CRADLE_DETECT_INTENT));
        // Only platforms below 3.1 send the legacy handset intent; newer ones report the handset
        // as a standard Bluetooth headset connection change.
        if (mVantageVersion.isLessThan(VANTAGE_VERSION_3_1)) {
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BT_HANDSET_CONNECTION_STATE), Context.RECEIVER_EXPORTED);
            } else
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BT_HANDSET_CONNECTION_STATE));
        }
        // Initial cradle type so getDevices is correct before the first cradle intent arrives; an
        // unreadable or non-numeric property gives 0, the same as no cradle.
        mVantageCradleType = getIntProperty(PROPERTY_CRADLE_TYPE);
        // A null handler delivers the callbacks on the main thread; the callback must be removed
        // again in shutdown.
        mAudioManager.registerAudioDeviceCallback(deviceCallback, null);

        // Keep AAudio disabled for this device
        WebRtcAudioManager.setBlackListDeviceForAAudio(true);
    }

    @Override
    boolean shutdown() {
        // Unregister the callback before the parent shuts down.
        mAudioManager.unregisterAudioDeviceCallback(deviceCallback);
        // Returns whatever the parent's shutdown reports, after the callback has been removed.
        return super.shutdown();
    }

    @Override
    protected void setAudioManager(Context context) {
        mLog.logI("setAudioManager", "");
        // Replaces the parent's audio manager so every later getParameters and setParameters call
        // in this class goes through VantageAudioManager.
        mAudioManager = new VantageAudioManager(context);
    }

    @Override
    void setMode(AudioMode mode) {
        mLog.logI("setMode", "mode = {0}, mCurrentWirelessHandset = ''{1}''", mAudioMode, mCurrentWirelessHandset);
        // Take action for wireless handset case only if there is no Bluetooth headset, else default action by
        // parent class would take precedence.
        if (mCurrentWirelessHandset != null && mCurrentBluetoothHeadset == null) {
            // Call bluetoothSco when ringing mode
            if (mode == AudioMode.RINGING) {
                // Ringing starts SCO toward the wireless handset and records that Bluetooth has
                // been initialised, which the parent also reads.
                mLog.logI("setMode", "starting SCO");
                mWasBTInitializedOnce = true;
                mAudioManager.startBluetoothSco();
            } else if (mode == AudioMode.IN_COMMUNICATION) {
                // Routes to the requested device before the parent switches the mode, so the call
                // starts on the handset side.
                setActiveDevice(mRequestedDevice);
            }
        }
        super.setMode(mode);
        // mAudioMode reflects the new mode only after super.setMode, so the configured device is
        // refreshed here and only for a call.
        if (AudioMode.IN_COMMUNICATION == mAudioMode) {
            updateConfiguredDevice();
        }
    }

    @Override
    List<AudioDevice> getDevices() {
        // Order of the list: RJ9 headset and speaker always, then system sinks (wired headset,
        // USB), then the cradle's wired handset, the Bluetooth headset and the wireless handset
        // when present.
        List<AudioDevice> audioDevices = new ArrayList<AudioDevice>();
        // add RJ9 headset and speaker for all device types
        audioDevices.add(mRJ9Headset);
        audioDevices.add(mSpeaker);
        AudioDeviceInfo[] deviceList = mAudioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        for (AudioDeviceInfo device : deviceList) {
            if (device.isSink()) {

                switch (device.getType()) {

                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        audioDevices.add(mWiredHeadset);
                        break;

                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                        // The entry is built once from the first USB sink seen and kept until the
                        // removal callback clears it, so its id and product name come from that
                        // device.
                        if (mCurrentUsbHeadset == null) {
                            mCurrentUsbHeadset = new AudioDevice(AudioDevice.Type.USB_HEADSET,
                                                                Integer.toString(device.getId()),
                                                                device.getProductName().toString());
                        }
                        audioDevices.add(mCurrentUsbHeadset);
                        break;

                    default:
                        break;
                }
            }
        }
        // The wired handset is offered only while the cradle reports a wired handset type.
        if (mVantageCradleType == CRADLE_TYPE_WIRED_HS) {
            audioDevices.add(mHandset);
        }
        if (mCurrentBluetoothHeadset != null) {
            audioDevices.add(mCurrentBluetoothHeadset);
        }
        // Both a connected handset and the Bluetooth cradle type are needed; a handset connected
        // while the cradle reports none or wired is tracked but not listed.
        if (mCurrentWirelessHandset != null && (mVantageCradleType == CRADLE_TYPE_BT_HS)) {
            audioDevices.add(mCurrentWirelessHandset);
        }
        mLog.logI("getDevices", "= {0}", TextUtils.join(", ", audioDevices));
        return audioDevices;
    }

    /**
     * Reads the audio parameter 'active_device' and returns the matching audio device.
     * Falls back to the RJ9 headset when the value is missing, unknown or the device is not present.
     */
    private AudioDevice getVantageActiveDevice() {
        AudioDevice activeDevice =  mRJ9Headset;

        // The HAL answers in key=value form, for example "active_device=Speaker" splits into
        // ["active_device", "Speaker"] and yields mSpeaker; an answer without '=' or with nothing
        // after it leaves one element and falls to the error branch.
        String params = mAudioManager.getParameters("active_device");
        String split[] = params.split("=");
        if (split.length > 1) {
            switch (split[1]) {
                case "WiredHandset":
                    activeDevice = mHandset;
                    break;
                case "WiredHeadset":
                    activeDevice = mWiredHeadset;
                    break;
                case "Speaker":
                    activeDevice = mSpeaker;
                    break;
                case "BluetoothHeadset":
                    // Bluetooth, wireless and USB entries need a current device object; without
                    // one the RJ9 default stands, even though the HAL reports that route.
                    if (null != mCurrentBluetoothHeadset) {
                        activeDevice = mCurrentBluetoothHeadset;
                    } else {
                        mLog.logW("getVantageActiveDevice", "No active BluetoothHeadset, so returning '" +
                                  "'RJ9Headset''");
                    }
                    break;
                case "WirelessHandset":
                    if (null != mCurrentWirelessHandset) {
                        activeDevice = mCurrentWirelessHandset;
                    }   else {
                        mLog.logW("getVantageActiveDevice", "No active WirelessHandset, so returning " +
                                  "''RJ9Headset''");
                    }
                    break;
                case "UsbHeadset":
                    if (null != mCurrentUsbHeadset) {
                        activeDevice = mCurrentUsbHeadset;
                    }   else {
                        mLog.logW("getVantageActiveDevice", "No  active UsbHeadset, so returning " +
                                "'RJ9Headset'");
                    }
                    break;

                case "RJ9Headset":
                    activeDevice = mRJ9Headset;
                    break;
                default:
                    mLog.logE("getVantageActiveDevice", " invalid String ({0})," +
                              " so returning 'RJ9Headset'", split[1]);
                    break;
            }
        } else {
            mLog.logE("getVantageActiveDevice","" +
                      " getParamenters did not return valid value ({0}), so returning 'RJ9Headset'", params);
        }
        return activeDevice;
    }

    @Override
    AudioDevice getActiveDevice() {
        // Always asks the HAL, so the answer follows the driver's routing rather than any device
        // kept in this class.
        return getVantageActiveDevice();
    }

    /**
     * Translates an AudioDevice.Type to the Vantage device string for the voice_device setParameters call.
     */
    private String vantageDeviceString(AudioDevice.Type deviceType) {
        // Mirror image of the string switch in getVantageActiveDevice; RJ9_HEADSET and every
        // unlisted type map to "RJ9Headset", for example a type not handled here routes to the RJ9
        // jack.
        String device;
        switch (deviceType) {
            case WIRED_HEADSET:
                device = "WiredHeadset";
                break;
            case HANDSET:
                device = "WiredHandset";
                break;
            case SPEAKER:
                device = "Speaker";
                break;
            case BLUETOOTH_HEADSET:
                device = "BluetoothHeadset";
                break;
            case WIRELESS_HANDSET:
                device = "WirelessHandset";
                break;
            case USB_HEADSET:
                device = "UsbHeadset";
                break;
            default:
                device = "RJ9Headset";
                break;
        }
        return device;
    }

    @Override
    protected boolean setActiveDevice(AudioDevice newDevice) {
        // The "from" device is read from the HAL, so it shows the driver's current route, not the
        // last requested one.
        mLog.logI("setActiveDevice", "from ''{0}'' to ''{1}''",
                getActiveDevice(), newDevice);
        // Both Bluetooth kinds record that Bluetooth audio has been used at least once; the flag
        // is never reset here.
        if (newDevice.getType() == AudioDevice.Type.BLUETOOTH_HEADSET
                || newDevice.getType() == AudioDevice.Type.WIRELESS_HANDSET
        ) {
            // maintain init history
            mWasBTInitializedOnce = true;
        }

        mLog.logI("setActiveDevice", "pre audio_mode = {0}, pre active_device = ''{1}'', pre voice_device = ''{2}''",
                  AudioMode.fromInt(mAudioManager.getMode()),
                  mAudioManager.getParameters("active_device"),
                  mAudioManager.getParameters("voice_device"));

            // send to the vantage driver
        String params = "voice_device=" + vantageDeviceString(newDevice.getType());
        mLog.logI("setActiveDevice", "setParameters({0})", params);
        // For example a speaker request sends "voice_device=Speaker"; the HAL decides the real
        // route, which getActiveDevice later reads back.
        mAudioManager.setParameters(params);
        // re-read the current mode after the change
        AudioMode currentMode = AudioMode.fromInt(mAudioManager.getMode());
        // A mismatch is only logged; the mode read back from the system, not mAudioMode, decides
        // the next step.
        if (mAudioMode != currentMode) {
            mLog.logW("setActiveDevice",
                      "unexpected mode mismatch. configured: {0}, actual: " + "{1}",
                      mAudioMode, currentMode);
        }
        // During a call the configured device is refreshed; outside one setSafeMute(false) is
        // called instead.
        if (AudioMode.IN_COMMUNICATION == currentMode) {
            updateConfiguredDevice();
        } else {
            setSafeMute(false);
        }

        mLog.logI("setActiveDevice", "post audio_mode = {0}, post active_device = ''{1}'', post voice_device = ''{2}''",
                  AudioMode.fromInt(mAudioManager.getMode()),
                  mAudioManager.getParameters("active_device"),
                  mAudioManager.getParameters("voice_device"));

        // Returns true in every path.
        return true;
    }

    /* Overridden method of the parent AndroidDeviceManager to handle
     * setup required for the Vantage devices.
     */
    @Override
    protected boolean didBluetoothDeviceChange() {
        // The parent's answer is kept and can only be turned from false to true by a wireless
        // handset change below.
        boolean result = super.didBluetoothDeviceChange();
        // Kept so the handset found now can be compared with the one known before this check.
        AudioDevice previousHandset = mCurrentWirelessHandset;
        // Reset existing device
        mCurrentWirelessHandset = null;
        if (mBluetoothHeadset != null) {
            try {
                // invoke private API for Vantage
                Class<?> headsetClass = mBluetoothHeadset.getClass();
                // The method is looked up by reflection on the headset proxy's runtime class; when
                // it is absent or fails, the exception is logged and the handset stays null.
                Method method = headsetClass.getMethod("getConnectedBTHandsetDevice");
                BluetoothDevice dev = (BluetoothDevice) method.invoke(mBluetoothHeadset);
                // A device returned by the profile is only accepted when the platform property
                // also reports it connected, so a paired but not yet ready handset yields null.
                if (dev != null) {
                    // check the state to see if ready to start talking to it
                    if (getIntProperty(PROPERTY_BT_HANDSET_STATE) == BluetoothAdapter.STATE_CONNECTED) {
                        mCurrentWirelessHandset =
                            new AudioDevice(AudioDevice.Type.WIRELESS_HANDSET,
                                            dev.getAddress(),
                                            dev.getName());
                    }
                }
            } catch (Exception ex) {
                mLog.logE("didBluetoothDeviceChange",
                          "Exception calling getConnectedBTHandsetDevice {0}", ex);
            }
        }

        // A handset is the same device while its address stays, though each check builds a new
        // AudioDevice for it.
        if (previousHandset == null ? mCurrentWirelessHandset != null : !previousHandset.equals(mCurrentWirelessHandset)) {
            // For example no handset before and one now, or a handset with another address,
            // reports a change even when the parent saw none.
            result = true;
        }
        return result;
    }

    @Override
    void onCodecTypeChanged(boolean wideband) {
        mLog.logI("onCodecTypeChanged", "Wideband codec = {0}", wideband);
        // Forwards the codec width to the HAL as an AudioCodecType parameter; nothing is cached
        // here.
        if (wideband) {
            mAudioManager.setParameters("AudioCodecType=Wideband");
        } else {
            mAudioManager.setParameters("AudioCodecType=Narrowband");
        }
    }

    @Override
    protected void onReceiveEvent(Intent intent) {
        String action = intent.getAction();
        mLog.logI("onReceiveEvent", "Action: {0}", action);
        if (CRADLE_DETECT_INTENT.equals(action)) {
            // Keeps the old type so only NONE to WIRED_HS and WIRED_HS to NONE trigger connection
            // events; a change to or from the Bluetooth type only updates the field.
            int cradleType = mVantageCradleType;
            mVantageCradleType = intent.getIntExtra(CRADLE_TYPE_EXTRA, -1);
            if (mVantageCradleType == CRADLE_TYPE_NONE && cradleType == CRADLE_TYPE_WIRED_HS) {
                mLog.logI("onReceiveEvent", "removed wired handset");
                handleDeviceDisconnection();
            } else if (mVantageCradleType == CRADLE_TYPE_WIRED_HS && cradleType == CRADLE_TYPE_NONE) {
                mLog.logI("onReceiveEvent", "added wired handset");
                handleDeviceConnection(false);
            }
        }
        else if (mVantageVersion.isLessThan(VANTAGE_VERSION_3_1) && BT_HANDSET_CONNECTION_STATE.equals(action)) {
            // Legacy platforms send the handset state on their own action, handled the same way as
            // the newer Bluetooth path.
            onBluetoothHandsetConnectionStateChanged(intent);
        }
        else if (!mVantageVersion.isLessThan(VANTAGE_VERSION_3_1) && BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // From 3.1, devices whose name starts with the handset prefix go to the handset logic
            // and every other headset event to the parent, so a J100 is not handled as a Bluetooth
            // headset.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A device without a name (or an event without one) is not the J100 handset.
            String name = (device != null) ? device.getName() : null;
            if (name != null && name.startsWith(JALTATIA_HANDSET_NAME)){
                onBluetoothHandsetConnectionStateChanged(intent);
            }
            else {
                super.onReceiveEvent(intent);
            }
        }
        else if (!Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Wired plug broadcasts are not passed to the parent, since wired headsets are already
            // reported by the audio device callback; every other action goes to the parent.
            super.onReceiveEvent(intent);
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            // Losing the headset profile also loses the handset, which is reached through that
            // profile, so it is cleared before the parent reacts.
            mCurrentWirelessHandset = null;
        }
        super.onServiceDisconnected(profile);
    }

    @Override
    protected void clearActiveBluetoothDevice() {
        // Cleared before the parent's clearing so both Bluetooth kinds are dropped together.
        mCurrentWirelessHandset = null;
        super.clearActiveBluetoothDevice();
    }

    /**
     * Process BT_HANDSET_CONNECTION_STATE_CHANGED event to change state of BT handset. Starting
     * with Vantage version 3.1 the same event is received as CONNECTION_STATE_CHANGED from Bluetooth,
     * but with other action. This method implements the connection logic including disconnections.
     * @param intent the received connection state intent
     */
    private void onBluetoothHandsetConnectionStateChanged(Intent intent) {

        // Missing extras give -1, which falls into the default branch and changes nothing.
        int new_state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
        int old_state = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (null != device) {
            mLog.logI("onBluetoothHandsetConnectionStateChanged", " ({0}) from {1} " +
                              "to {2}", device.getName(),
                      bluetoothAdapterConnectionStateString(old_state),
                      bluetoothAdapterConnectionStateString(new_state));

            switch (new_state) {
                case BluetoothAdapter.STATE_DISCONNECTED:
                    mCurrentWirelessHandset = null;
                    handleDeviceDisconnection();
                    break;
                case BluetoothAdapter.STATE_CONNECTED:
                    // A connected handset is always recorded, but connection is announced only
                    // under the Bluetooth cradle type; a disconnect is always announced.
                    mCurrentWirelessHandset = new AudioDevice(AudioDevice.Type.WIRELESS_HANDSET,
                                                              device.getAddress(),
                                                              device.getName());
                    if (mVantageCradleType == CRADLE_TYPE_BT_HS) {
                        handleDeviceConnection(false);
                    }
                    break;
                default:
                    // no need to handle STATE_CONNECTING or STATE_DISCONNECTING
                    break;
            }
        } else {
            mLog.logW("onBluetoothHandsetConnectionStateChanged", "device is null");
        }
    }

    /**
     * Retrieves and integer property value according to the key specified.<br>
     *
     * @param key system property key.
     *
     * @return System property integer value if found, or 0 if not found for any reason.
     */
    private int getIntProperty(String key) {
        // Default for an empty, unreadable or non-numeric value, for example "abc" fails parseInt
        // and returns 0.
        int ret = 0;
        try {
            String retString = getSystemProperty(key);
            if (retString != "") {
                ret = Integer.parseInt(retString);
            }
        }
        catch (Exception e) {
            // not an integer; keep the default of 0
        }
        return ret;
    }

    /**
     * Retrieves the Vantage version.<br>
     *
     * @return vantage version
     */
    private VantageVersion getVantageVersion() {
        // For example a value containing "R3_1" gives major 3 and minor 1; when no match is found,
        // group() throws, the exception is logged, and 0.0 is used, which counts as below 3.1 and
        // selects the legacy paths.
        String vantageVersion = getSystemProperty(PROPERTY_VANTAGE_VERSION);
        int majorVersion = 0;
        int minorVersion = 0;
        try {
            Pattern versionPattern = Pattern.compile("R(\\d+)_(\\d+)");
            Matcher versionMatcher = versionPattern.matcher(vantageVersion);
            versionMatcher.find();
            if (versionMatcher.groupCount() == 2) {
                majorVersion = Integer.parseInt(versionMatcher.group(1));
                minorVersion = Integer.parseInt(versionMatcher.group(2));
            } else {
                mLog.logE("getVantageVersion", "Could not get vantage version. Error: Groups count is not equal to two.");
            }
        } catch (Exception e) {
            mLog.logE("getVantageVersion", "Could not get vantage version. Error: %s", e.getMessage());
        }
        return new VantageVersion(majorVersion, minorVersion);
    }

    /**
     * Retrieves a system property value according to the key specified.<br>
     *
     * @param key system property key.
     *
     * @return System property string value if found, or an empty string if not found for any reason.
     */
    private String getSystemProperty(String key) {
        String retString = "";
        try {
            // SystemProperties is reached by reflection; get(String) is static, so the object
            // passed to invoke is ignored and an empty string is kept on any failure.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Class[] paramTypes = {String.class};
            Method get = systemPropertiesClass.getMethod("get", paramTypes);
            Object[] params = {key};
            retString = (String) get.invoke(systemPropertiesClass, params);
        }
        catch (Exception e) {
            // property not readable; keep the empty string
        }
        return retString;
    }

    @Override
    protected List<BluetoothDevice> getBTConnectedDevices(BluetoothProfile profile) {
        List<BluetoothDevice> deviceList;
        deviceList = profile.getConnectedDevices();
        // From 3.1 handsets appear in the headset profile, so names with the handset prefix are
        // removed here to keep them out of the parent's Bluetooth headset handling; a copy is
        // iterated so removals do not disturb the loop.
        if (!mVantageVersion.isLessThan(VANTAGE_VERSION_3_1)) {
            List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(deviceList);
            for (BluetoothDevice device: devices) {
                String name = device.getName();
                if (name != null && name.startsWith(JALTATIA_HANDSET_NAME)) {
                    deviceList.remove(device);
                }
            }
        }
        return deviceList;
    }

    /**
     * Helper class for the VantageDeviceManager
     *   holds Vantage version values and allows comparison
     */
    private static class VantageVersion {
        private int mMajor;
        private int mMinor;
        public VantageVersion(int major, int minor) {
            mMajor = major;
            mMinor = minor;
        }
        public int getMajor() {
            return mMajor;
        }
        public int getMinor() {
            return mMinor;
        }
        /**
         * Compares major first, then minor only when majors are equal, for example 3.0 against 3.1
         * is true, while 3.1 against 3.1 and 4.0 against 3.1 are false.
         */
        public boolean isLessThan(VantageVersion version) {
            boolean ret = false;
            if (mMajor < version.getMajor()) {
                ret = true;
            } else {
                if (mMajor == version.getMajor()) {
                    if (mMinor < version.getMinor()) {
                        ret = true;
                    }
                }
            }
            return ret;
        }
    }
}

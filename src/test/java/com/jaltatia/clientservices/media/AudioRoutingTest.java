/*
 * Drives the audio interface's device routing through platform broadcasts: wired headset plugs,
 * Bluetooth headset connections, SCO audio states and phone call states. Each broadcast is sent
 * and then delivered by idling the main looper. One device listener turns every callback into a
 * string in mEvents, so the tests compare the exact order of list, device and error events. The
 * core shadow reports the mute flags and device count the engine sees. Those flags differ from the
 * user's own mute flag whenever routing mutes the call by itself.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.jaltatia.clientservices.provider.media.MediaConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** C6: audio devices, switching, events and errors, audio mode, mute and safe mute, Bluetooth yield. */
@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest {

    private Application mApp;
    private AudioManager mAudioManager;
    private BluetoothAdapter mAdapter;
    private BluetoothHeadset mHeadset;
    private AudioInterface mAudio;
    private ShadowAndroidAudioInterface mCore;
    /**
     * Events in arrival order; tests clear the list before the step they check.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Bluetooth state is set up before the engine is built, so at creation the engine finds
        // the permission granted, SCO available off call, an adapter that is on and a HEADSET
        // profile proxy.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        mAudioManager = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(mAudioManager).setIsBluetoothScoAvailableOffCall(true);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(mAdapter).setState(BluetoothAdapter.STATE_ON);
        mHeadset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(mAdapter).setProfileProxy(BluetoothProfile.HEADSET, mHeadset);

        MediaConfiguration config = new MediaConfiguration();
        MediaServicesInstance engine = new MediaServicesInstance(mApp, config.getVoIPConfigurationAudio(),
                config.getVoIPConfigurationVideo(), Looper.getMainLooper());
        mAudio = engine.getAudioInterface();
        // Shadow.extract returns the Robolectric shadow bound to the interface object, which gives
        // the test the engine-side flags that the public API does not show.
        mCore = Shadow.extract(mAudio);
        mAudio.addAudioDeviceListener(new AudioDeviceListener() {
            @Override
            public void onAudioDeviceListChanged(List<AudioDevice> devices, boolean activeDeviceChanged) {
                mEvents.add("list " + devices + " " + activeDeviceChanged);
            }

            @Override
            public void onAudioDeviceChanged(AudioDevice device) {
                mEvents.add("device " + device);
            }

            @Override
            public void onAudioDeviceError(AudioDeviceError error) {
                mEvents.add("error " + error);
            }
        });
    }

    private void send(Intent intent) {
        // Idling the main looper runs the receivers the broadcast reached before the caller
        // asserts anything.
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void plugWiredHeadset(boolean plugged) {
        mAudioManager.setWiredHeadsetOn(plugged);
        // The plug intent carries state 1 for plugged and 0 for unplugged; AudioManager's wired
        // flag is set first so that both sources agree.
        send(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0).putExtra("name", "h"));
    }

    private AudioDevice connectBluetoothHeadset() {
        BluetoothDevice device = mAdapter.getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothHeadset) Shadow.extract(mHeadset)).addConnectedDevice(device);
        shadowOf(mAdapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        List<AudioDevice> devices = mAudio.getDevices();
        // The Bluetooth headset is appended at the end of the device list, so the last entry is
        // the one just connected.
        return devices.get(devices.size() - 1);
    }

    private void scoState(int state) {
        Intent intent = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state);
        // The SCO state intent is sent sticky, so a receiver registered after the send still gets
        // the latest state.
        mApp.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioDevice useBluetooth() {
        AudioDevice bluetooth = connectBluetoothHeadset();
        assertTrue(mAudio.setUserRequestedDevice(bluetooth));
        // Selecting Bluetooth starts an SCO connection, and only CONNECTING followed by CONNECTED
        // completes it. Without these states the five-second timeout ends it with an error.
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTING);
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        return bluetooth;
    }

    @Test
    public void listsAndSwitchesDevicesWithEvents() {
        assertEquals("[Handset, Speaker]", mAudio.getDevices().toString());
        assertEquals(AudioDevice.Type.HANDSET, mAudio.getActiveDevice().getType());

        plugWiredHeadset(true);
        // The wired headset takes the handset's place in the list and becomes the active device.
        assertEquals("[3.5mm Headset, Speaker]", mAudio.getDevices().toString());
        assertEquals(AudioDevice.Type.WIRED_HEADSET, mAudio.getActiveDevice().getType());

        AudioDevice speaker = mAudio.getDevices().get(1);
        assertTrue(mAudio.setUserRequestedDevice(speaker));
        assertTrue(mAudioManager.isSpeakerphoneOn());
        assertEquals(speaker, mAudio.getActiveDevice());
        assertEquals(speaker, mAudio.getUserRequestedDevice());
        // Asking again for the device in use changes nothing.
        assertFalse(mAudio.setUserRequestedDevice(speaker));
        assertFalse(mAudio.setUserRequestedDevice(null));
        assertTrue(mAudio.setUserRequestedDevice(mAudio.getDevices().get(0)));
        assertFalse(mAudioManager.isSpeakerphoneOn());

        AudioDevice bluetooth = useBluetooth();
        assertEquals("[3.5mm Headset, Speaker, Bluetooth]", mAudio.getDevices().toString());
        assertTrue(mAudioManager.isBluetoothScoOn());
        assertEquals(bluetooth, mAudio.getActiveDevice());

        // Full order: the plug sends one list event, and the speaker choice and the return to the
        // wired headset each fire a device event. The Bluetooth connection then lists three
        // devices, followed by the device event for Bluetooth.
        assertEquals("[list [3.5mm Headset, Speaker] false, device Speaker, device 3.5mm Headset, "
                + "list [3.5mm Headset, Speaker, Bluetooth] false, device Bluetooth]", mEvents.toString());
        // The core counts the same three devices that the list shows.
        assertEquals(3, mCore.getAudioDeviceCount());
    }

    @Test
    public void aVantageDeviceListsABluetoothHeadsetWithoutAName() {
        // Vantage 3.1 and later hear of headsets through the platform's headset events.
        ShadowSystemProperties.override("ro.jaltatia.release.version", "R3_1");
        // The manager is built after the property is overridden and over the same interface;
        // idling runs whatever it posted to the looper before the headset connects.
        VantageDeviceManager vantage = new VantageDeviceManager(mApp, (AndroidAudioInterface) mAudio);
        shadowOf(Looper.getMainLooper()).idle();
        // The host's Bluetooth devices have no name.
        connectBluetoothHeadset();
        assertEquals("[RJ9 Headset, Speaker, Bluetooth]", vantage.getDevices().toString());
    }

    @Test
    public void aFailedScoConnectionIsReportedAndMutesTheCall() {
        AudioDevice bluetooth = connectBluetoothHeadset();
        mEvents.clear();
        assertTrue(mAudio.setUserRequestedDevice(bluetooth));
        // No SCO state arrives: the connection times out after five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("[error BLUETOOTH_SCO_FAILED]", mEvents.toString());
        // The failure mutes the call inside the core, while isMuted, the user's own mute, stays
        // false.
        assertTrue(mCore.isAudioMuted());
        assertFalse(mAudio.isMuted());

        // A connection that the platform drops while connecting fails the same way.
        mEvents.clear();
        assertTrue(mAudio.setUserRequestedDevice(bluetooth));
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTING);
        scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals("[error BLUETOOTH_SCO_FAILED]", mEvents.toString());
    }

    @Test
    public void theLossOfTheBluetoothHeadsetServiceDropsTheHeadsetAndIsHeard() {
        useBluetooth();
        mEvents.clear();
        // The interface's mAudioDeviceManager field, read by reflection, is its Bluetooth profile
        // listener. It is called here as the platform would call it when the headset service goes
        // away.
        BluetoothProfile.ServiceListener manager = ReflectionHelpers.getField(mAudio, "mAudioDeviceManager");
        manager.onServiceDisconnected(BluetoothProfile.HEADSET);
        assertEquals("[Handset, Speaker]", mAudio.getDevices().toString());
        // Losing the active Bluetooth device sends a single list event with activeDeviceChanged
        // true, and it mutes the call.
        assertEquals("[list [Handset, Speaker] true]", mEvents.toString());
        assertTrue(mCore.isAudioMuted());
    }

    @Test
    public void muteSafeMuteAndAudioMode() {
        mAudio.setMode(AudioMode.IN_COMMUNICATION);
        // setMode maps onto the AudioManager mode and reads back the same value.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudioManager.getMode());
        assertEquals(AudioMode.IN_COMMUNICATION, mAudio.getMode());

        assertTrue(mAudio.mute(true));
        assertTrue(mAudio.isMuted());
        assertTrue(mCore.isAudioMuted());
        mAudio.mute(false);
        assertFalse(mCore.isAudioMuted());

        // The device in use goes away: the call is muted until another device is set up.
        plugWiredHeadset(true);
        mAudio.setUserRequestedDevice(mAudio.getDevices().get(0));
        plugWiredHeadset(false);
        // Unplugging the active wired headset sets both core mute flags, but the user's mute stays
        // off.
        assertTrue(mCore.isAudioMuted());
        assertTrue(mCore.isSpeakerMuted());
        assertFalse(mAudio.isMuted());
        // The user's mute stays through the safe mute.
        mAudio.mute(true);
        mAudio.setUserRequestedDevice(mAudio.getDevices().get(0));
        // Choosing a device lifts the routing mute, so the speaker mute clears. Audio stays muted
        // because the user muted it, and only mute(false) clears that.
        assertTrue(mCore.isAudioMuted());
        assertFalse(mCore.isSpeakerMuted());
        mAudio.mute(false);
        assertFalse(mCore.isAudioMuted());

        assertTrue(mAudio.muteSpeaker(true));
        assertTrue(mAudio.isSpeakerMuted());
        assertTrue(mCore.isSpeakerMuted());
    }

    @Test
    public void yieldsBluetoothToACellularCallAndTakesItBack() {
        useBluetooth();
        TelephonyManager telephony = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // Yielding to cellular calls is on by default.
        assertTrue(mAudio.isYieldBluetoothOnPhoneCall());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // An off-hook phone state releases SCO and mutes the call while the cellular call holds
        // the headset.
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertFalse(mAudioManager.isBluetoothScoOn());
        assertTrue(mCore.isAudioMuted());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Once the call is idle, 200 ms of looper time passes before the checks; by then SCO is
        // back on, the call is unmuted and Bluetooth is active again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(mAudioManager.isBluetoothScoOn());
        assertFalse(mCore.isAudioMuted());
        assertEquals(AudioDevice.Type.BLUETOOTH_HEADSET, mAudio.getActiveDevice().getType());

        // With yielding off, a cellular call leaves Bluetooth in place.
        assertTrue(mAudio.setYieldBluetoothOnPhoneCall(false));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(mAudioManager.isBluetoothScoOn());
    }
}

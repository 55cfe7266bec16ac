/*
 * Robolectric tests of how CpProvider picks and reports audio devices. Each test starts a provider
 * for a call type with a listener that records every list, device and error callback as a string.
 * It then changes the simulated audio hardware and waits for the expected strings. A wired headset
 * is simulated with the AudioManager flag and a plug broadcast, and a Bluetooth headset with a
 * shadowed adapter, headset profile proxy and connection broadcast. The shared await from
 * CpProviderTest pumps the main looper, and tearDown stops the provider and drains that looper
 * before the next test.
 */
package com.jaltatia.callprovider.cp;

import static com.jaltatia.callprovider.cp.CpProviderTest.await;
import static org.junit.Assert.assertEquals;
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

import com.jaltatia.callprovider.cp.handlers.CPAudioDeviceType;
import com.jaltatia.callprovider.cp.handlers.OnAudioDeviceChangeListener;
import com.jaltatia.callprovider.enums.CPAudioDeviceError;
import com.jaltatia.callprovider.enums.CallType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothHeadset;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * P3: audio devices through the provider's audio handler.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

    /**
     * Synchronized because callbacks can be added from the client's thread while the test thread
     * reads the list through await and the assertions.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private AudioManager audioManager;
    /**
     * Assigned only by start, and tearDown calls stop on it, so every test must call start before
     * it ends.
     */
    private CpProvider provider;

    /**
     * Each callback becomes a "kind value" string built from the value's toString, for example
     * "device HANDSET" or "list [WIRED_HEADSET, SPEAKER]", so the tests compare plain text.
     */
    private final OnAudioDeviceChangeListener listener = new OnAudioDeviceChangeListener() {
        @Override
        public void onAudioDeviceListChanged(List<CPAudioDeviceType> devices) {
            events.add("list " + devices);
        }

        @Override
        public void onAudioDeviceChanged(CPAudioDeviceType device) {
            events.add("device " + device);
        }

        @Override
        public void onAudioDeviceError(CPAudioDeviceError error) {
            events.add("error " + error);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        provider.stop();
        // Deliveries to the main thread still queued would be lost with the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(CallType callType) {
        provider = new CpProvider(app, callType, null, "gateway.test", 443, true, null);
        // The listener is attached before start so that the first device choice is recorded too;
        // the first test expects exactly "device HANDSET" right after start.
        provider.setAudioDeviceChangeListener(listener);
        provider.start();
    }

    private void plugWiredHeadset() {
        // The AudioManager flag is set before the broadcast so that anything reacting to the plug
        // event already reads the headset as on. State 1 is the plugged state of
        // ACTION_HEADSET_PLUG, and idling the main looper delivers the broadcast.
        audioManager.setWiredHeadsetOn(true);
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "h"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void defaultDeviceAutoSwitchAndUserChoice() {
        start(CallType.AUDIO_ONLY);
        // An audio-only call with no accessories offers the handset and the speaker, in that
        // order, and starts on the handset.
        assertEquals(Arrays.asList(CPAudioDeviceType.HANDSET, CPAudioDeviceType.SPEAKER), provider.getAvailableAudioDevices());
        assertEquals(Collections.singletonList("device HANDSET"), events);

        events.clear();
        plugWiredHeadset();
        // The switch can be reported after the plug broadcast has been handled, so the test waits
        // for it. The list change comes first, with the headset taking the handset's place in the
        // list.
        await(() -> events.contains("device WIRED_HEADSET"));
        assertEquals("list [WIRED_HEADSET, SPEAKER]", events.get(0));

        events.clear();
        // A choice made by the user overrides the device that was switched to automatically, and
        // the speakerphone flag shows the effect.
        provider.setAudioDeviceType(CPAudioDeviceType.SPEAKER);
        await(() -> events.contains("device SPEAKER"));
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void videoCallStartsOnTheSpeakerAndKeepsItWithoutAutoSwitch() {
        start(CallType.VIDEO);
        // A video call starts on the speaker, unlike an audio-only call.
        assertTrue(events.contains("device SPEAKER"));
        assertTrue(audioManager.isSpeakerphoneOn());

        // Automatic switching is turned off after start, so a new device only changes the reported
        // list.
        provider.setHandleAudioDeviceSwitch(false);
        events.clear();
        plugWiredHeadset();
        await(() -> !events.isEmpty());
        // At this point the only event is the list update and no device switch has been reported,
        // and the speaker is still on.
        assertEquals(Collections.singletonList("list [WIRED_HEADSET, SPEAKER]"), events);
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void bluetoothHeadsetIsTakenAndItsFailureReported() {
        // The permission, SCO availability, adapter state and headset proxy are all prepared
        // before start, so the provider finds Bluetooth usable from the beginning.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        start(CallType.AUDIO_ONLY);
        // Start-up events are dropped so that only events caused by the headset connection are
        // checked.
        events.clear();

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(device);
        // The device is made connected in the proxy and in the adapter's profile state before the
        // broadcast announces it, so any query made in reaction to the broadcast agrees with it.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        // The Bluetooth headset is added after the handset and the speaker rather than replacing
        // either of them.
        await(() -> events.contains("list [HANDSET, SPEAKER, BLUETOOTH_HEADSET]"));
        // The headset is taken, but no SCO link comes up within five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // idleFor moves the main looper's clock forward and runs tasks that fall due in that time,
        // so the timeout expires without real waiting and the failure arrives as an error
        // callback.
        await(() -> events.contains("error BLUETOOTH_SCO_FAILED"));
    }
}

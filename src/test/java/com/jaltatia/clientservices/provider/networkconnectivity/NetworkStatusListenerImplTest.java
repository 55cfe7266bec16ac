/*
 * Drives the network status listener through Robolectric's connectivity shadow. The listener's
 * shadow, taken with Shadow.extract, exposes what reached the core: the connected flag, the
 * cellular binding and the ordered list of events. With the LAN preference, connectivity
 * broadcasts about the active network drive the events. With WAN, network callbacks bind the
 * process to a cellular network while it has the listed capabilities. After each change the main
 * looper is idled, so the broadcast or callback is delivered before the assertions run.
 */
package com.jaltatia.clientservices.provider.networkconnectivity;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.base.NetworkType;
import com.jaltatia.clientservices.provider.networkconnectivity.ShadowNetworkStatusListenerImpl.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * C18: the core creates the listener with its network preference and starts it; the device then
 * sends the connectivity broadcasts and network callbacks of networks coming and going.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusListenerImplTest {

    private Application mApp;
    private ConnectivityManager mConnectivity;
    private ShadowConnectivityManager mShadowConnectivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Paired with App.release in tearDown, so each test registers its own application.
        App.set(mApp);
        mConnectivity = mApp.getSystemService(ConnectivityManager.class);
        mShadowConnectivity = shadowOf(mConnectivity);
    }

    @After
    public void tearDown() {
        App.release();
    }

    @Test
    public void connectivityGainedSwitchedAndLostReachTheCore() {
        NetworkStatusListenerImpl listener = new NetworkStatusListenerImpl(NetworkType.LAN);
        ShadowNetworkStatusListenerImpl core = Shadow.extract(listener);
        listener.start();

        // The first connected network gives GAINED.
        broadcast(wifi("office"));
        assertTrue(core.isConnected());
        // Repeating the same network adds no event, as the final list holds only one GAINED.
        broadcast(wifi("office"));
        // A Wi-Fi with another name, carried in extra info, yields ADDRESS_CHANGED rather than a
        // new GAINED; the null that follows gives LOST.
        broadcast(wifi("home"));
        broadcast(null);
        assertFalse(core.isConnected());
        assertEquals(asList(Event.GAINED, Event.ADDRESS_CHANGED, Event.LOST), core.getReceived());

        listener.stop();
        // After stop the broadcast is no longer reported, so the count stays at three.
        broadcast(wifi("office"));
        assertEquals(3, core.getReceived().size());
    }

    @Test
    public void withWanPreferenceTheProcessIsBoundToCellularWhileItIsThere() {
        // Enabling callbacks makes adding a network and changing its capabilities notify the
        // registered callbacks.
        mShadowConnectivity.setNetworkCallbacksEnabled(true);
        NetworkStatusListenerImpl listener = new NetworkStatusListenerImpl(NetworkType.WAN);
        ShadowNetworkStatusListenerImpl core = Shadow.extract(listener);
        listener.start();
        // with the WAN preference the callbacks, not the broadcast, drive the changes
        broadcast(wifi("office"));
        assertEquals(emptyList(), core.getReceived());

        Network cellular = ShadowNetwork.newInstance(7);
        mShadowConnectivity.addNetwork(cellular, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        mShadowConnectivity.setLinkProperties(cellular, new LinkProperties());
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The network gets internet, not-restricted, trusted, not-VPN and not-VCN-managed
        // capabilities. With these the listener binds the process to it, and replacing them with
        // an empty set later unbinds it.
        for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED}) {
            shadowOf(capabilities).addCapability(capability);
        }
        mShadowConnectivity.setNetworkCapabilities(cellular, capabilities);
        shadowOf(Looper.getMainLooper()).idle();
        // The binding is read from ConnectivityManager itself as well as from what the core was
        // told.
        assertEquals(cellular, mConnectivity.getBoundNetworkForProcess());
        assertTrue(core.isBoundToCellular());
        assertTrue(core.isConnected());

        // Clearing the active network and emptying the capabilities withdraws cellular; the events
        // show UNBOUND_FROM_CELLULAR reported before LOST.
        mShadowConnectivity.setActiveNetworkInfo(null);
        mShadowConnectivity.setNetworkCapabilities(cellular, ShadowNetworkCapabilities.newInstance());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mConnectivity.getBoundNetworkForProcess());
        assertFalse(core.isBoundToCellular());
        assertEquals(asList(Event.BOUND_TO_CELLULAR, Event.GAINED, Event.UNBOUND_FROM_CELLULAR, Event.LOST),
                core.getReceived());
        listener.stop();
    }

    /**
     * Builds a connected Wi-Fi NetworkInfo whose extra info carries the name, so calls with
     * different names describe different Wi-Fi networks.
     */
    private static NetworkInfo wifi(String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(name);
        return info;
    }

    /** The device's active network becomes the given one (null: none) and it says so. */
    private void broadcast(NetworkInfo active) {
        // The active network is set before the broadcast, so the receiver sees the new state when
        // it runs during the idle below.
        mShadowConnectivity.setActiveNetworkInfo(active);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

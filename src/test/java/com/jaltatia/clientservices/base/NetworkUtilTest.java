/*
 * Checks how NetworkUtil reads the active network, and how NetworkUtils maps a local IP address to
 * its interface's hardware address. Network states are built with ShadowNetworkInfo and set as the
 * ConnectivityManager's active network, so the code under test reads them through the system
 * service. The address test instead walks the host JVM's real network interfaces.
 */
package com.jaltatia.clientservices.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** C20: the network facts the core asks for (NetworkUtil, NetworkUtils). */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    /**
     * This comes from the application set in setUp, and its shadow is used to set the active
     * network.
     */
    private ConnectivityManager mConnectivity;

    @Before
    public void setUp() {
        App.set(RuntimeEnvironment.getApplication());
        mConnectivity = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void tearDown() {
        App.release();
    }

    /**
     * newInstance takes no type or subtype names, so they are written into NetworkInfo's fields by
     * reflection. The info reports connected only for the CONNECTED state, which the last case of
     * typeFollowsTheKindOfAConnectedNetworkOnly relies on.
     */
    private static NetworkInfo network(int type, String typeName, String subtypeName,
            NetworkInfo.DetailedState state, String extraInfo) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        shadowOf(info).setExtraInfo(extraInfo);
        return info;
    }

    @Test
    public void activeNetworkGivesConnectionTypeAndNames() {
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", "",
                NetworkInfo.DetailedState.CONNECTED, "\"office\"");
        shadowOf(mConnectivity).setActiveNetworkInfo(wifi);
        assertTrue(NetworkUtil.isConnectedToNetwork());
        assertEquals(NetworkType.LAN, NetworkUtil.getNetworkType());
        // An empty subtype name leaves the type name bare, while the LTE subtype below turns it
        // into MOBILE[LTE].
        assertEquals("WIFI", NetworkUtil.getNetworkTypeName(wifi));
        assertEquals("\"office\"", NetworkUtil.getNetworkName(wifi));

        NetworkInfo lte = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE",
                NetworkInfo.DetailedState.CONNECTED, null);
        shadowOf(mConnectivity).setActiveNetworkInfo(lte);
        assertEquals(NetworkType.WAN, NetworkUtil.getNetworkType());
        assertEquals("MOBILE[LTE]", NetworkUtil.getNetworkTypeName(lte));
        // Without extra info, the network name is the empty string rather than null.
        assertEquals("", NetworkUtil.getNetworkName(lte));

        // With no active network, the code reports no connection and NONE, not an error.
        shadowOf(mConnectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.isConnectedToNetwork());
        assertEquals(NetworkType.NONE, NetworkUtil.getNetworkType());
    }

    @Test
    public void typeFollowsTheKindOfAConnectedNetworkOnly() {
        assertEquals(NetworkType.LAN, NetworkUtil.getNetworkType(network(ConnectivityManager.TYPE_ETHERNET,
                "ETHERNET", "", NetworkInfo.DetailedState.CONNECTED, null)));
        assertEquals(NetworkType.WAN, NetworkUtil.getNetworkType(network(ConnectivityManager.TYPE_VPN,
                "VPN", "", NetworkInfo.DetailedState.CONNECTED, null)));
        // A Wi-Fi network that is still connecting counts as no network at all.
        assertEquals(NetworkType.NONE, NetworkUtil.getNetworkType(network(ConnectivityManager.TYPE_WIFI,
                "WIFI", "", NetworkInfo.DetailedState.CONNECTING, null)));
    }

    @Test
    public void localAddressesAndTheirMac() throws Exception {
        // No reported address may be loopback or link-local, and none may carry a %scope suffix.
        for (String address : NetworkUtil.getIPAddressesToken()) {
            InetAddress inet = InetAddress.getByName(address);
            assertFalse(address, inet.isLoopbackAddress() || inet.isLinkLocalAddress());
            assertFalse(address, address.contains("%"));
        }
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = intf.getHardwareAddress();
            for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                // Only interfaces that are not loopback and have a six-byte hardware address are
                // checked, so on a host without such an interface this loop asserts nothing.
                if (mac != null && mac.length == 6 && !intf.isLoopback()) {
                    StringBuilder expected = new StringBuilder();
                    for (byte b : mac) {
                        expected.append(String.format("%02x", b));
                    }
                    String host = address.getHostAddress();
                    assertEquals(expected.toString(), NetworkUtils.getMACAddressFromIPAddress(host, false));
                    // The second form is uppercase with a colon after every pair except the last,
                    // so a1b2c3d4e5f6 becomes A1:B2:C3:D4:E5:F6.
                    assertEquals(expected.toString().toUpperCase().replaceAll("(..)(?!$)", "$1:"),
                            NetworkUtils.getMACAddressFromIPAddress(host, true));
                }
            }
        }
        // 127.0.0.1 has no hardware address; 198.51.100.7 (documentation range) is on no interface
        assertEquals(NetworkUtils.DEFAULT_MAC_ADDRESS, NetworkUtils.getMACAddressFromIPAddress("127.0.0.1", true));
        // An address on no interface gives this fixed value in the plain form, without colons.
        assertEquals("020000000000", NetworkUtils.getMACAddressFromIPAddress("198.51.100.7", false));
    }
}

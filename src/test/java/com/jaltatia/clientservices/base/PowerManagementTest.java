/*
 * Checks that PowerManagement takes one Wi-Fi lock for each network power requirement, but only
 * while the active network is Wi-Fi. Each lock gets a distinct nonzero handle, and acquires and
 * releases are counted separately for the two lock kinds chosen by the boolean argument. connect
 * sets the active network through the ConnectivityManager shadow, and activeWifiLocks reads how
 * many locks the WifiManager shadow sees held.
 */
package com.jaltatia.clientservices.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

/** C19: Wi-Fi locks for the core's network power requirements. */
@RunWith(RobolectricTestRunner.class)
public class PowerManagementTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        App.set(mApp);
    }

    @After
    public void tearDown() {
        App.release();
    }

    private void connect(int type) {
        // The network is both available and connected, which is what the lock decision reads.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private int activeWifiLocks() {
        return shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    @Test
    public void wifiLocksAreTakenOnALanAndReleasedByHandle() {
        connect(ConnectivityManager.TYPE_WIFI);
        PowerManagement power = new PowerManagement();
        long media = power.addNetworkPowerRequirement(true, "media");
        long signalling = power.addNetworkPowerRequirement(false, "signalling");
        assertNotEquals(0, media);
        assertNotEquals(media, signalling);
        assertEquals(2, activeWifiLocks());

        power.removeNetworkPowerRequirement(media);
        // Removing the same handle a second time changes nothing, so only the signalling lock is
        // still held.
        power.removeNetworkPowerRequirement(media);
        assertEquals(1, activeWifiLocks());
        WifiLockUsageData usage = power.getAndResetNetworkPowerRequirementUsageData();
        // true chose the high-performance kind, which was acquired once and released once. The
        // false, normal lock is still active, acquired once and never released.
        assertEquals(Arrays.asList(0, 1, 1, 1, 1, 0), Arrays.asList(
                usage.getHighPerformanceActiveCount(), usage.getHighPerformanceAcquireCount(),
                usage.getHighPerformanceReleaseCount(), usage.getNormalActiveCount(),
                usage.getNormalAcquireCount(), usage.getNormalReleaseCount()));
    }

    @Test
    public void noWifiLockOffALan() {
        connect(ConnectivityManager.TYPE_MOBILE);
        // Off Wi-Fi, no lock is taken and the handle is 0.
        assertEquals(0, new PowerManagement().addNetworkPowerRequirement(true, "media"));
        assertEquals(0, activeWifiLocks());
    }
}

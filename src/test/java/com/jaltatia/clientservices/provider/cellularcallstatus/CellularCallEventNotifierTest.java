/*
 * Robolectric tests of CellularCallEventNotifier. Each test registers phone accounts, each with
 * its own shadowed TelephonyManager holding its own call state, then starts the notifier. It then
 * drives changes through setCallState, which sets a state, sends the phone-state broadcast and
 * runs the main looper. The ShadowCellularCallEventNotifier extracted from the notifier collects
 * the CellularCallState values passed on, and the tests compare these with the expected sequence.
 * setUp sets App and grants READ_PHONE_STATE, and tearDown releases App.
 */
package com.jaltatia.clientservices.provider.cellularcallstatus;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.provider.cellularcallstatus.ShadowCellularCallEventNotifier.CellularCallState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * C17: the core creates the notifier and starts it; the device rings, the call is answered and
 * ended, each time with the phone-state broadcast a device sends.
 */
@RunWith(RobolectricTestRunner.class)
public class CellularCallEventNotifierTest {

    private Application mApp;
    private TelecomManager mTelecom;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        App.set(mApp);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        mTelecom = mApp.getSystemService(TelecomManager.class);
    }

    @After
    public void tearDown() {
        App.release();
    }

    @Test
    public void incomingAnsweredAndEndedCallReachesTheCoreInOrderUntilStopped() {
        TelephonyManager sim = account("com.android.phone", "sim1", PhoneAccount.CAPABILITY_CALL_PROVIDER);
        CellularCallEventNotifier notifier = new CellularCallEventNotifier();
        // The shadow bound to this notifier instance; its getReceived list is what the assertions
        // read.
        ShadowCellularCallEventNotifier core = Shadow.extract(notifier);
        notifier.startMonitoring();

        setCallState(sim, TelephonyManager.CALL_STATE_RINGING);
        assertTrue(notifier.hasCall());
        setCallState(sim, TelephonyManager.CALL_STATE_OFFHOOK);
        setCallState(sim, TelephonyManager.CALL_STATE_IDLE);
        assertFalse(notifier.hasCall());
        // One report per change: RINGING, OFFHOOK and IDLE give INCOMING, ACTIVE and IDLE in that
        // order.
        assertEquals(asList(CellularCallState.INCOMING, CellularCallState.ACTIVE, CellularCallState.IDLE),
                core.getReceived());

        notifier.stopMonitoring();
        // After stopMonitoring, a ringing broadcast changes nothing: hasCall stays false and the
        // list keeps its 3 entries.
        setCallState(sim, TelephonyManager.CALL_STATE_RINGING);
        assertFalse(notifier.hasCall());
        assertEquals(3, core.getReceived().size());
    }

    @Test
    public void callsOfThisAppAndACallAlreadyRingingAtStartAreNotReported() {
        TelephonyManager own = account(mApp.getPackageName(), "voip", PhoneAccount.CAPABILITY_SELF_MANAGED);
        TelephonyManager sim = account("com.android.phone", "sim1", PhoneAccount.CAPABILITY_CALL_PROVIDER);
        TelephonyManager sim2 = account("com.android.phone", "sim2", PhoneAccount.CAPABILITY_CALL_PROVIDER);
        // sim is already ringing before the notifier exists; the later assertions show no INCOMING
        // is reported for it at start.
        setCallState(sim, TelephonyManager.CALL_STATE_RINGING);
        CellularCallEventNotifier notifier = new CellularCallEventNotifier();
        ShadowCellularCallEventNotifier core = Shadow.extract(notifier);
        notifier.startMonitoring();

        // own is a self-managed account of this app's own package, and its off-hook state produces
        // no report.
        setCallState(own, TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(emptyList(), core.getReceived());

        // a second SIM off-hook while the first rings: active wins
        setCallState(sim2, TelephonyManager.CALL_STATE_OFFHOOK);
        setCallState(sim2, TelephonyManager.CALL_STATE_IDLE);
        // sim2 off-hook is reported as ACTIVE although sim still rings; once sim2 is idle, the
        // still-ringing sim is reported as INCOMING.
        assertEquals(asList(CellularCallState.ACTIVE, CellularCallState.INCOMING), core.getReceived());
        notifier.stopMonitoring();
    }

    @Test
    public void withoutPhoneStatePermissionNoCallIsSeen() {
        // Overrides the grant made in setUp.
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        CellularCallEventNotifier notifier = new CellularCallEventNotifier();
        ShadowCellularCallEventNotifier core = Shadow.extract(notifier);
        notifier.startMonitoring();

        // Sets the state on the default TelephonyManager, not on an account's manager.
        setCallState(mApp.getSystemService(TelephonyManager.class), TelephonyManager.CALL_STATE_RINGING);
        assertFalse(notifier.hasCall());
        assertEquals(emptyList(), core.getReceived());
        notifier.stopMonitoring();
    }

    /** An enabled phone account of the given package, with its own telephony manager. */
    private TelephonyManager account(String packageName, String id, int capabilities) {
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(packageName, "Service"), id);
        // The account is registered and then enabled, so it counts as an enabled account; id
        // serves as both the handle id and the label.
        mTelecom.registerPhoneAccount(PhoneAccount.builder(handle, id).setCapabilities(capabilities).build());
        shadowOf(mTelecom).enablePhoneAccount(handle, true);
        TelephonyManager manager = Shadow.newInstanceOf(TelephonyManager.class);
        // The default manager's shadow maps the handle to a separate manager, so each account's
        // call state can be set independently.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setTelephonyManagerForHandle(handle, manager);
        return manager;
    }

    private void setCallState(TelephonyManager manager, int state) {
        shadowOf(manager).setCallState(state);
        // The intent carries no state extras, so only the states set on the shadows describe the
        // change.
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Runs the queued main-looper work, so the broadcast has been handled before the caller's
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

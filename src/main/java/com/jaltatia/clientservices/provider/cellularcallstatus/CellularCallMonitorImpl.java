/*
 * Tracks whether a cellular call is ringing or in progress and tells registered listeners when
 * that combined state changes. startMonitoring picks the TelephonyManagers to poll, registers this
 * object for phone-state broadcasts and records a starting state. Each broadcast then runs
 * updateCallState, which folds every manager's state into one value with getCallState and calls a
 * listener method only when the value differs from the last one. The public methods are
 * synchronized on this instance, so starting, stopping, polling and notifying do not interleave.
 */
package com.jaltatia.clientservices.provider.cellularcallstatus;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Log;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * CellularCallMonitorImpl
 * 
 * Handles registration/unregistration of cellular call providers.
 * 
 */
class CellularCallMonitorImpl extends BroadcastReceiver implements CellularCallMonitor {

  /**
   * Lets repeated startMonitoring calls do nothing, and lets stopMonitoring unregister the
   * receiver only if it was registered.
   */
  private boolean isStarted;

  /**
   * Last combined state from getCallState; compared against the new value so listeners hear only
   * real changes.
   */
  private int mCallState;

  /**
   * Managers polled on every state query; filled by startMonitoring and not cleared by
   * stopMonitoring.
   */
  private final Set<TelephonyManager> mTelephonyManagers = new CopyOnWriteArraySet<TelephonyManager>();
  /**
   * Being a set, adding the same listener twice still gives it one callback per change.
   */
  private final Set<CellularCallEventListener> mListeners = new CopyOnWriteArraySet<CellularCallEventListener>();

    /**
     * Register a listener to be notified when the presence of a cellular call changes
     * @param listener listener to add to the notification list
     */
     @Override
    public synchronized void addListener(CellularCallEventListener listener)
    {
        Log.d("CellularCallMonitorImpl.addListener()");
        mListeners.add(listener);
     }

    /**
     * Unregister listener previously registered with addListener()
     */
    @Override
    public synchronized void removeListener(CellularCallEventListener listener)
    {
        Log.d("CellularCallMonitorImpl.removeListener()");
        mListeners.remove(listener);
      }

    /**
     * Called when the system broadcasts {@link TelephonyManager#ACTION_PHONE_STATE_CHANGED} intent
     * when moving in between different states.
     * Updates the current cell call state
     */
     @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("CellularCallMonitorImpl.onReceive()");
        // The broadcast's extras are not read; every tracked manager is polled again instead.
        updateCallState();
    }

    @Override
    public synchronized void startMonitoring()
    {
        Log.d("CellularCallMonitorImpl.startMonitoring()");
        // Without READ_PHONE_STATE, or when the device check below is true, the else branch polls
        // only the default manager.
        if(!isStarted)
        {
            IntentFilter cellularCallFilter = new IntentFilter();
            Context appContext = App.getContext();
            TelephonyManager defaultTM = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // READ_PHONE_STATE permission allows the calling application to watch the state change
            if ((appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) && !isRunningOnSamsungA5WithKnox())
            {
                TelecomManager telecomManager = (TelecomManager) appContext.getSystemService(Context.TELECOM_SERVICE);

                List<PhoneAccountHandle> accountHandles = telecomManager.getCallCapablePhoneAccounts();
                String ownPackageName = appContext.getPackageName();
                // Self-managed accounts are appended to the call-capable ones so calls on both
                // kinds are counted.
                accountHandles.addAll(telecomManager.getSelfManagedPhoneAccounts());
                for (PhoneAccountHandle handle:accountHandles)
                {
                    String packageName = handle.getComponentName().getPackageName();
                    // Accounts owned by this app are skipped, so its own calls do not count as
                    // cellular calls.
                    if(!packageName.equals(ownPackageName))
                    {
                        // A null manager for an account is logged and left out of the set; the
                        // continue below avoids that log on success.
                        TelephonyManager tm = defaultTM.createForPhoneAccountHandle(handle);
                        if(tm != null)
                        {
                            Log.d("CellularCallMonitorImpl.startMonitoring(): Monitoring TelephonyManager for " + packageName);
                            mTelephonyManagers.add(tm);
                            continue;
                        }
                        Log.e("CellularCallMonitorImpl.startMonitoring(): Unable to monitor TelephonyManager for " + packageName);
                    }
                    else
                    {
                        Log.d("CellularCallMonitorImpl.startMonitoring(): Skipping TelephonyManager for " + packageName);
                    }
                }
            }
            else {
                if ((appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) || isRunningOnSamsungA5WithKnox())
                    Log.w("CellularCallMonitorImpl.startMonitoring(): Insufficient permissions to monitor individual TelephonyManagers - Proceeding with system TelephonyManager");
                // In this fallback the combined state is just the default manager's state.
                mTelephonyManagers.add(defaultTM);
            }

            Log.d("CellularCallMonitorImpl.startMonitoring(): registering as ACTION_PHONE_STATE_CHANGED receiver");
            cellularCallFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // From this SDK level the registration carries an explicit export flag; older levels
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                appContext.registerReceiver(this, cellularCallFilter, Context.RECEIVER_EXPORTED);
            else
                appContext.registerReceiver(this, cellularCallFilter);
            isStarted = true;
            // Baseline taken after registration, so the first broadcast notifies only if the state
            // has changed since start.
            mCallState = getCallState();
        }
    }

    @Override
    public synchronized void stopMonitoring()
    {
        Log.d("CellularCallMonitorImpl.stopMonitoring()");
        // If the context is null the receiver stays registered and isStarted stays true.
        if (isStarted && App.getContext() != null)
        {
            Log.d("CellularCallMonitorImpl.stopMonitoring(): unregistering as ACTION_PHONE_STATE_CHANGED receiver");
            App.getContext().unregisterReceiver(this);
            isStarted = false;
        }
    }


   @Override
    public synchronized boolean hasCellularCalls()
    {
        // Returns true as soon as one manager reports ringing or off-hook; an empty manager set
        // gives false.
        int callState = TelephonyManager.CALL_STATE_IDLE;

        for(TelephonyManager tm : mTelephonyManagers) {
            int currCallState = TelephonyManager.CALL_STATE_IDLE;
            // From S a missing READ_PHONE_STATE leaves that manager counted as idle instead of
            // being queried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (App.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    currCallState = tm.getCallState();
                else
                    Log.e("Permission READ_PHONE_STATE was not granted!, could not retrieve call state");
            } else
                currCallState = tm.getCallState();
            if(currCallState != TelephonyManager.CALL_STATE_IDLE) {
                callState = currCallState;
                break;
            }
        }
        return(callState != TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * notifies the clients of the alerting state
     */
    private void notifyAlertingCallState()
    {
        // Called only from updateCallState, so each listener runs while this monitor's lock is
        // held.
        for (CellularCallEventListener listener: mListeners)
        {
            listener.onIncomingCall();
        }
    }

    /**
     * notifies the clients of off-hook state
     */
    private void notifyOffHookCallState()
    {
        for (CellularCallEventListener listener: mListeners)
        {
            listener.onActiveCall();
        }
    }

    /**
     * notifies the clients of the idle state
     */
    private void notifyIdleCallState()
    {
        for (CellularCallEventListener listener: mListeners)
        {
            listener.onDisconnectedCall();
        }
    }

    /**
     * updates cellular call state and if call state actually changed (alerting, offhook, idle),
     * leading to the invocation of one of the notifyXxxxCallState methods
     */
    public synchronized void updateCallState()
    {
        int currState = getCallState();
        Log.d("CellularCallMonitorImpl.updateCallState()");
        // Example: a stored RINGING and a new OFFHOOK call onActiveCall on each listener; the same
        // state twice calls nothing.
        if(mCallState != currState)
        {
            // A value outside the three cases notifies no one but is still stored below.
            switch(currState)
            {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d("Call State: TelephonyManager.CALL_STATE_IDLE");
                    notifyIdleCallState();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d("Call State: TelephonyManager.CALL_STATE_RINGING");
                    notifyAlertingCallState();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d("Call State: TelephonyManager.CALL_STATE_OFFHOOK");
                    notifyOffHookCallState();
                    break;
            }
            // Stored after notifying, so a listener that calls hasCellularCalls already sees the
            // new state.
            mCallState = currState;
        }
    }

    /**
     *
     * @return one of {@link TelephonyManager#CALL_STATE_IDLE},
     * {@link TelephonyManager#CALL_STATE_RINGING}, or
     * {@link TelephonyManager#CALL_STATE_OFFHOOK}
     */
    private int getCallState() {
        // Off-hook wins over ringing and ringing over idle. For managers reporting RINGING, IDLE,
        // OFFHOOK the result is RINGING after the first and OFFHOOK at the third, where the loop
        // stops.
        int retState = TelephonyManager.CALL_STATE_IDLE;

        for(TelephonyManager tm : mTelephonyManagers)
        {
            int currManagerState = TelephonyManager.CALL_STATE_IDLE;
            // Same permission rule as in hasCellularCalls: without it the manager counts as idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (App.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    currManagerState = tm.getCallState();
                else
                    Log.e("Permission READ_PHONE_STATE was not granted!, could not retrieve call state");
            } else
                currManagerState = tm.getCallState();
            if(currManagerState == TelephonyManager.CALL_STATE_OFFHOOK)
            {
                retState = TelephonyManager.CALL_STATE_OFFHOOK;
                break;
            }
            // Only an idle result is upgraded to ringing; an off-hook result has already ended the
            // loop.
            if(currManagerState == TelephonyManager.CALL_STATE_RINGING &&
               retState == TelephonyManager.CALL_STATE_IDLE)
            {
                retState = TelephonyManager.CALL_STATE_RINGING;
            }
        }
        return(retState);
    }

    private boolean isRunningOnSamsungA5WithKnox()
    {
        int callingUid = Binder.getCallingUid();

        // Half-open range: a uid of 1000000 passes, 10000000 does not.
        boolean isRunningInKnoxEnvironment = callingUid >= 1000000 && callingUid < 10000000;
        // The manufacturer is compared ignoring case and the model is lowercased before the
        // substring test.
        boolean isRunningOnSamsungA5 = Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.MODEL.toLowerCase().contains("sm-a5");

        Log.d("isRunningInKnoxEnvironment = " + isRunningInKnoxEnvironment + ", isRunningOnSamsungA5 = " + isRunningOnSamsungA5);

        // Both conditions must hold; either one alone keeps per-account monitoring.
        return (isRunningInKnoxEnvironment && isRunningOnSamsungA5);
    }
}

/*
 * Audio manager that passes device callback registration and device listing straight to the
 * platform audio manager. It reports telecom mode when this app's own package owns a call-capable
 * or self-managed phone account.
 */
package com.jaltatia.clientservices.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.os.Handler;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.List;

public class VantageAudioManager extends AndroidAudioManager
{
    public VantageAudioManager(Context context)
    {
        super(context);
    }

    @Override
    public void registerAudioDeviceCallback(AudioDeviceCallback callback, Handler handler)
    {
        mAudioManager.registerAudioDeviceCallback(callback, handler);
    }

    @Override
    public void unregisterAudioDeviceCallback(AudioDeviceCallback callback)
    {
        mAudioManager.unregisterAudioDeviceCallback(callback);
    }

    @Override
    public AudioDeviceInfo[] getDevices(int flags)
    {
        return mAudioManager.getDevices(flags);
    }

    @Override
    protected boolean isTelecomModeEnabled()
    {
        boolean result = false;
        // Without READ_PHONE_STATE no accounts are queried and telecom mode is reported off.
        if (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED)
        {
            TelecomManager telecomManager = (TelecomManager) (mContext.getSystemService(Context.TELECOM_SERVICE));
            String selfPackageName = mContext.getPackageName();
            List<PhoneAccountHandle> acctList = telecomManager.getCallCapablePhoneAccounts();
            // Self-managed accounts are appended to the call-capable list so one loop checks both
            // kinds.
            acctList.addAll(telecomManager.getSelfManagedPhoneAccounts());

            // The loop does not stop at the first match; result only ever goes from false to true,
            // and the info line is logged once per matching account.
            for (PhoneAccountHandle acctHandle : acctList)
            {
                String packageName = acctHandle.getComponentName().getPackageName();
                if (packageName.equals(selfPackageName))
                {
                    mLog.logI("isTelecomModeEnabled", "Telecom mode enabled");
                    result = true;
                }
            }
        }
        return result;
    }
}

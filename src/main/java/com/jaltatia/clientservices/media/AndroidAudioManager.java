/*
 * Wraps the platform AudioManager so that callers get fixed defaults instead of failures when the
 * service is absent. Every method first calls audioManagerExists, which fetches the service from
 * the stored context and caches it. The method then forwards the call or returns false,
 * MODE_NORMAL or an empty string. Parameter reads and writes add a phone-state permission check on
 * one platform. Bluetooth SCO start and stop also depend on isTelecomModeEnabled, which subclasses
 * can override.
 */
package com.jaltatia.clientservices.media;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

/**
 * AndroidAudioManager provides utility methods wrapping android.media.AudioManager
 *
 */
public class AndroidAudioManager {
    protected static final Logger mLog = Logger.getInstance(AndroidDeviceManager.class);

    protected Context mContext = null;
    protected AudioManager mAudioManager = null;

    public AndroidAudioManager(Context context) {
        mLog.logD("AndroidAudioManager", "");
        mContext = context;
    }

    /**
     * Always false here; an override that returns true makes startBluetoothSco and
     * stopBluetoothSco do nothing.
     */
    protected boolean isTelecomModeEnabled() {
        return false;
    }

    /**
     * The lookup is retried on every call while the cache is null, so a failed fetch is logged
     * again later; with a null context it stays false without logging.
     */
    protected boolean audioManagerExists() {
        if (mAudioManager == null && mContext != null) {
            //attempt to create the AudioManager instance
            mAudioManager = (AudioManager) mContext.getSystemService(
                    Context.AUDIO_SERVICE);
            if (mAudioManager == null) {
                mLog.logW("audioManagerExists", "AudioManager failed to initialize");
            }
        }
        return (mAudioManager != null);
    }

    public boolean isBluetoothScoAvailableOffCall() {
        if (audioManagerExists()) {
            return mAudioManager.isBluetoothScoAvailableOffCall();
        }
        return false;
    }

    public void setMode(int mode) {
        if (audioManagerExists()) {
            mAudioManager.setMode(mode);
        }
    }

    public int getMode() {
        if (audioManagerExists()) {
            return mAudioManager.getMode();
        }
        // Without an AudioManager the normal mode is reported, so callers cannot tell a missing
        // service from a real normal mode.
        return AudioManager.MODE_NORMAL;
    }

    public boolean isWiredHeadsetOn() {
        if (audioManagerExists()) {
            return mAudioManager.isWiredHeadsetOn();
        }
        return false;
    }

    public void setSpeakerphoneOn(boolean on) {
        if (audioManagerExists()) {
            mAudioManager.setSpeakerphoneOn(on);
        }
    }

    public boolean isSpeakerphoneOn() {
        if (audioManagerExists()) {
            return mAudioManager.isSpeakerphoneOn();
        }
        return false;
    }

    public void startBluetoothSco() {
        // SCO is started only when an AudioManager exists and telecom mode is off;
        // setBluetoothScoOn has no telecom check.
        if (audioManagerExists() && !isTelecomModeEnabled()) {
            mAudioManager.startBluetoothSco();
        }
    }

    public void stopBluetoothSco() {
        if (audioManagerExists() && !isTelecomModeEnabled()) {
            mAudioManager.stopBluetoothSco();
        }
    }

    public void setBluetoothScoOn(boolean on) {
        if (audioManagerExists()) {
            mAudioManager.setBluetoothScoOn(on);
        }
    }

    public boolean isBluetoothScoOn() {
        if (audioManagerExists()) {
            return mAudioManager.isBluetoothScoOn();
        }
        return false;
    }

    /**
     * On the vantage platform the read needs READ_PHONE_STATE; when it is denied, the error is
     * logged and an empty string is returned, the same result as having no AudioManager.
     */
    public String getParameters(String keys) {
        String returnParam = "";
        // If the platform is vantage, check for permission
        if( MediaServicesInstance.IsVantagePlatform() ) {
            if (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                mLog.logE("getParameters", "The Phone permission has not been granted ");
            } else {
                returnParam = audioManagerExists() ? mAudioManager.getParameters(keys) : "";
            }
        } else {
           returnParam = audioManagerExists() ? mAudioManager.getParameters(keys) : "";
        }
        return returnParam;
    }

    /**
     * Follows the same permission rule as getParameters, but a denied permission or a missing
     * service just drops the write and gives the caller no result.
     */
    public void setParameters(String keyValuePairs) {
        // If the platform is vantage, check for permission
        if( MediaServicesInstance.IsVantagePlatform() ) {
            if(mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                mLog.logE("setParameters", "The Phone permission has not been granted ");
            } else if (audioManagerExists()) {
                mAudioManager.setParameters(keyValuePairs);
            }
        } else if (audioManagerExists()) {
            mAudioManager.setParameters(keyValuePairs);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void registerAudioDeviceCallback(AudioDeviceCallback callback,
                                            Handler handler) {
        mLog.logE("registerAudioDeviceCallback", "doesn't work in this platform");
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void unregisterAudioDeviceCallback(AudioDeviceCallback callback) {
        mLog.logE("unregisterAudioDeviceCallback", "doesn't work in this platform");
    }


    @TargetApi(Build.VERSION_CODES.M)
    public AudioDeviceInfo[] getDevices(int flags){
        mLog.logE("getDevices", "doesn't work in this platform");
        return null;
    }
}

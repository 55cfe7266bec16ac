/*
 * Abstract base that separates device control from event delivery. Subclasses implement the mode,
 * the device lists, the user's device choice, codec changes, record and playback state, and
 * Bluetooth yielding. This class keeps the listener set and offers three protected fan-out methods
 * that log the event at debug level and then call each listener in turn.
 */
package com.jaltatia.clientservices.media;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base of the audio device managers: routing is left to the subclass, which reports changes and
 * errors through the fan-out methods here to every registered {@link AudioDeviceListener}.
 */
abstract class AudioDeviceManager
{
    private static final Logger mLog = Logger.getInstance(AudioDeviceManager.class);

    /**
     * Copy-on-write, so listeners may be added or removed while an event is delivered.
     */
    private final CopyOnWriteArraySet<AudioDeviceListener> mAudioDeviceListeners =
        new CopyOnWriteArraySet<AudioDeviceListener>();

    abstract boolean shutdown();

    abstract void setMode(AudioMode mode);

    abstract AudioMode getMode();

    abstract List<AudioDevice> getDevices();

    abstract AudioDevice getActiveDevice();

    abstract AudioDevice getUserRequestedDevice();

    abstract boolean setUserRequestedDevice(AudioDevice newDevice);

    abstract void onCodecTypeChanged(boolean wideband);

    abstract void setRecordingStateOn(boolean state, int sessionId);

    abstract void setPlaybackStateOn(boolean state, int sessionId);

    /**
     * Public, unlike the other abstract methods. The class itself is package-private, so through
     * this type these methods are reachable only from within the package.
     */
    public abstract boolean yieldBluetooth();

    public abstract boolean setYieldBluetoothOnPhoneCall(boolean yieldBluetoothOnPhoneCall);

    public abstract boolean isYieldBluetoothOnPhoneCall();

    void addAudioDeviceListener(AudioDeviceListener listener)
    {
        // Adding the same listener twice keeps a single entry, so it is called once per event.
        mAudioDeviceListeners.add(listener);
    }

    void removeAudioDeviceListener(AudioDeviceListener listener)
    {
        // Removing a listener that was never added does nothing.
        mAudioDeviceListeners.remove(listener);
    }

    protected void onAudioDeviceChanged(AudioDevice device)
    {
        mLog.logD("onAudioDeviceChanged", "{0}", device);
        // The loop iterates over the set as it was when the loop started. A listener removed
        // during delivery can still get this event, and one added during delivery does not.
        for (AudioDeviceListener listener : mAudioDeviceListeners)
        {
            // An exception thrown by one listener stops delivery to the rest and propagates to the
            // subclass that called this method.
            listener.onAudioDeviceChanged(device);
        }
    }

    protected void onAudioDeviceListChanged(List<AudioDevice> devices, boolean activeDeviceChanged)
    {
        mLog.logD("onAudioDeviceListChanged", "{0} activeDeviceChanged: {1}", devices, activeDeviceChanged);
        for (AudioDeviceListener listener : mAudioDeviceListeners)
        {
            // Every listener receives the same devices reference.
            listener.onAudioDeviceListChanged(devices, activeDeviceChanged);
        }
    }

    protected void onAudioDeviceError(AudioDeviceError error)
    {
        mLog.logD("onAudioDeviceError", "{0}", error);
        for (AudioDeviceListener listener : mAudioDeviceListeners)
        {
            listener.onAudioDeviceError(error);
        }
    }
}

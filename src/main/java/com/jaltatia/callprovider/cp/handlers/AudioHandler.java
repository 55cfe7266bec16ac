/*
 * Connects the media engine's audio interface to the call provider and reports device changes to
 * one OnAudioDeviceChangeListener. The constructor registers this object as the engine's audio
 * device listener and then applies the prioritized device. Engine device types and errors are
 * turned into CP enums by constant name. When the device list changes and switching is enabled,
 * the helper's prioritized type is applied again. shutdown() unregisters from the engine and drops
 * the listener.
 */
package com.jaltatia.callprovider.cp.handlers;

import com.jaltatia.callprovider.base.logger.Logger;
import com.jaltatia.callprovider.enums.CPAudioDeviceError;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioDeviceError;
import com.jaltatia.clientservices.media.AudioDeviceListener;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.clientservices.media.MediaServicesInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all the audio related functionality in the CP.
 *
 * <p>Sets up the audio layer for calls and handles audio devices. Uses CLSDK AudioDevice under the hood.</p>
 */
public class AudioHandler implements AudioDeviceListener {

    private static final String TAG = AudioHandler.class.getSimpleName();
    private Logger mLogger = Logger.getLogger(TAG);

    private AudioInterface audioInterface;
    private MediaServicesInstance mediaEngine;

    /**
     * Picks one type from the CP types now present. It is used at construction, and on each device
     * list change while handleSwitch is true.
     */
    private CPAudioDeviceSwitchHelper audioDeviceSwitchHelper;

    // whether to switch to the prioritized device when the device list changes
    private boolean handleSwitch = true;

    private OnAudioDeviceChangeListener listener;

    /**
     * The listener is stored before setDefaultDevice runs, so the first device choice is reported
     * to it. setDefaultDevice also needs audioInterface to be set, because it reads the
     * interface's device list.
     */
    public AudioHandler(MediaServicesInstance instance, CPAudioDeviceSwitchHelper helper, OnAudioDeviceChangeListener listener) {
        this.mediaEngine = instance;
        this.audioInterface = instance.getAudioInterface();
        this.listener = listener;

        audioDeviceSwitchHelper = helper;

        mLogger.info("CP: Registering audio device listener.");
        audioInterface.addAudioDeviceListener(this);

        setDefaultDevice();
    }

    /**
     * This flag only gates the automatic switch. A list change is still forwarded to the listener
     * either way.
     */
    public void setHandleAudioDeviceSwitch(boolean handle) {
        this.handleSwitch = handle;
    }


    /**
     * Reports the currently available audio devices on the system.
     *
     * @return list of audio devices available.
     */
    public List<CPAudioDeviceType> getAvailableAudioDevices() {
        List<AudioDevice> devices = audioInterface.getDevices();

        List<CPAudioDeviceType> deviceTypes = new ArrayList<>();
        // Duplicates are kept: two engine devices of the same type produce the same CP type twice.
        for(AudioDevice device : devices) {
            deviceTypes.add(mapAudioDeviceType(device.getType()));
        }

        return deviceTypes;
    }

    /**
     * Sets desired type of audio device to be used.
     *
     * @param deviceType device audio device type.
     */
    public void setAudioDeviceType(CPAudioDeviceType deviceType) {
        // The type is mapped back to the engine type by name, and the first current device of that
        // type is used. If no device has that type, setAudioDevice only logs an error and the
        // active device stays as it was.
        setAudioDevice(getDevice(mapAudioDeviceTypeBack(deviceType)));
    }

    private void setDefaultDevice() {
        // set default audio device
        CPAudioDeviceType device = audioDeviceSwitchHelper.getPrioritizedDevice(mapAudioDeviceTypeList(audioInterface.getDevices()));
        // The listener is told about the prioritized type even when no device of that type existed
        // and nothing was set.
        setAudioDeviceType(device);

        if(listener != null) {
            listener.onAudioDeviceChanged(device);
        }
    }

    /**
     * The new list is forwarded first, then the prioritized device may be re-applied.
     * activeDeviceChanged is not consulted.
     */
    @Override
    public void onAudioDeviceListChanged(List<AudioDevice> list, boolean activeDeviceChanged) {
        mLogger.info("CP: Audio devices changed: ");
        if(listener != null) {
            listener.onAudioDeviceListChanged(mapAudioDeviceTypeList(list));
        }
        if(handleSwitch) {
            //set to new prioritized device
            setAudioDeviceType(audioDeviceSwitchHelper.getPrioritizedDevice(mapAudioDeviceTypeList(list)));
        }
    }

    /**
     * Reports the interface's current active device rather than the device passed in.
     */
    @Override
    public void onAudioDeviceChanged(AudioDevice audioDevice) {
        mLogger.severe("CP: onAudioDeviceChanged");
        if(listener != null) {
            listener.onAudioDeviceChanged(mapAudioDeviceType(audioInterface.getActiveDevice().getType()));
        }
    }

    @Override
    public void onAudioDeviceError(AudioDeviceError audioDeviceError) {
        mLogger.severe("CP: Audio device error: " + audioDeviceError);
        if(listener != null) {
            // Relies on CPAudioDeviceError having a constant with the same name as each engine
            // error. Enum.valueOf throws IllegalArgumentException otherwise.
            listener.onAudioDeviceError(CPAudioDeviceError.valueOf(audioDeviceError.name()));
        }
    }

    public void shutdown() {

        mLogger.info("CP: Un-registering audio device listener.");
        audioInterface.removeAudioDeviceListener(this);
        // With the listener cleared, each callback that still arrives skips notification through
        // its null check.
        listener = null;
    }

    /**
     * A linear search that returns the first match. Null means no current device has that type.
     */
    private AudioDevice getDevice(AudioDevice.Type type) {
        List<AudioDevice> devices = audioInterface.getDevices();
        for (AudioDevice device : devices) {
            if (device.getType() == type) {
                return device;
            }
        }
        return null;
    }

    private void setAudioDevice(AudioDevice device) {
        if(null != device) {
            mLogger.info("CP: Setting audio device to " + device);
            audioInterface.setUserRequestedDevice(device);
        } else {
            mLogger.severe("CP: No audio device available!");
        }
    }

    private static List<CPAudioDeviceType> mapAudioDeviceTypeList(List<AudioDevice> devices) {
        List<CPAudioDeviceType> types = new ArrayList<>();
        for(AudioDevice device : devices) {
            types.add(mapAudioDeviceType(device.getType()));
        }
        return types;
    }

    /**
     * Both mapping helpers convert by constant name, so the two enums must declare the same names.
     * An unmatched name makes valueOf throw IllegalArgumentException.
     */
    private static CPAudioDeviceType mapAudioDeviceType(AudioDevice.Type type) {
        return CPAudioDeviceType.valueOf(type.name());
    }

    private static AudioDevice.Type mapAudioDeviceTypeBack(CPAudioDeviceType type) {
        return AudioDevice.Type.valueOf(type.name());
    }
}

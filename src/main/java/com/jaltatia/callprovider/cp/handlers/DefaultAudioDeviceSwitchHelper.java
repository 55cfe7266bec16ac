/*
 * Picks one audio device for a call type that is fixed at construction, using the provider's own
 * CallType enum rather than the client services one. WIRELESS_HANDSET counts as a headset, and
 * WIRED_SPEAKER is never chosen.
 */
package com.jaltatia.callprovider.cp.handlers;

import com.jaltatia.callprovider.enums.CallType;

import java.util.List;

/**
 * Prefers a headset of any kind; without one, an audio-only call takes the handset and a video
 * call the speaker.
 */
public class DefaultAudioDeviceSwitchHelper implements CPAudioDeviceSwitchHelper {

    private static final CPAudioDeviceType[] HEADSETS = {
            CPAudioDeviceType.BLUETOOTH_HEADSET,
            CPAudioDeviceType.WIRED_HEADSET,
            CPAudioDeviceType.USB_HEADSET,
            CPAudioDeviceType.RJ9_HEADSET,
            CPAudioDeviceType.WIRELESS_HANDSET
    };

    private final CallType mCallType;

    public DefaultAudioDeviceSwitchHelper(CallType callType) {
        mCallType = callType;
    }

    /**
     * When neither a headset nor the call type's own device is listed, the call type's device is
     * still returned.
     */
    @Override
    public CPAudioDeviceType getPrioritizedDevice(List<CPAudioDeviceType> devices) {
        // The order of HEADSETS decides, not the order of the list: [WIRED_HEADSET,
        // BLUETOOTH_HEADSET] gives BLUETOOTH_HEADSET.
        for (CPAudioDeviceType headset : HEADSETS) {
            if (devices.contains(headset)) {
                return headset;
            }
        }
        // first is the call type's own device and second is its fallback. Example: an AUDIO_ONLY
        // call offered only SPEAKER gets SPEAKER, and one offered nothing still gets HANDSET.
        CPAudioDeviceType first = mCallType == CallType.VIDEO ? CPAudioDeviceType.SPEAKER : CPAudioDeviceType.HANDSET;
        CPAudioDeviceType second = mCallType == CallType.VIDEO ? CPAudioDeviceType.HANDSET : CPAudioDeviceType.SPEAKER;
        if (!devices.contains(first) && devices.contains(second)) {
            return second;
        }
        return first;
    }
}

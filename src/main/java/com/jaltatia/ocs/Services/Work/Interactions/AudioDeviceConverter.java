/*
 * Static helpers that convert each value through its enum name with valueOf, so both enums must
 * keep the same constant names.
 */
package com.jaltatia.ocs.Services.Work.Interactions;

import com.jaltatia.callprovider.cp.handlers.CPAudioDeviceType;
import com.jaltatia.ocs.Services.Work.Enums.AudioDeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps audio device types between the call provider and this SDK, by name.
 */
public class AudioDeviceConverter {

    /**
     * Throws IllegalArgumentException for a name that has no constant here, and
     * NullPointerException for null input.
     */
    public static AudioDeviceType mapAudioDeviceType(CPAudioDeviceType cpAudioDeviceType) {
        return AudioDeviceType.valueOf(cpAudioDeviceType.name());
    }

    public static CPAudioDeviceType mapAudioDeviceTypeBack(AudioDeviceType audioDeviceType) {
        return CPAudioDeviceType.valueOf(audioDeviceType.name());
    }

    /**
     * Builds a new list in input order, with one mapped value per element; an empty list gives an
     * empty list, and a null list throws NullPointerException.
     */
    public static List<AudioDeviceType> mapAudioDeviceTypeList(List<CPAudioDeviceType> cpAudioDeviceTypes) {
        final List<AudioDeviceType> audioDeviceTypes = new ArrayList<AudioDeviceType>();
        for (CPAudioDeviceType cpAudioDeviceType : cpAudioDeviceTypes) {
            audioDeviceTypes.add(mapAudioDeviceType(cpAudioDeviceType));
        }
        return audioDeviceTypes;
    }
}

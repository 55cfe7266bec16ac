/*
 * Decides, for each effect, whether the platform's echo canceler, gain control and noise
 * suppressor may be used. Each canUse method requires the platform to report the effect as
 * available and the device model to be absent from that effect's list. All three lists are empty,
 * so every check now depends only on platform availability. Arrays.asList returns a fixed-size
 * list, so entries have to be added in the declarations and cannot be added at run time.
 */
package com.jaltatia.clientservices.media;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Availability of the platform's own audio effects (android.media.audiofx) on this device.
 */
class JaltatiaAudioEffects
{
    /**
     * Models whose platform effect must not be used although the platform reports it; none is
     * known at present.
     */
    private static final List<String> BLACKLISTED_AEC_MODELS = Arrays.asList();
    private static final List<String> BLACKLISTED_AGC_MODELS = Arrays.asList();
    private static final List<String> BLACKLISTED_NS_MODELS = Arrays.asList();

    /**
     * Compares Build.MODEL by exact, case-sensitive equality, so a model must be listed exactly as
     * the device reports it.
     */
    static boolean isAcousticEchoCancelerBlacklisted()
    {
        return BLACKLISTED_AEC_MODELS.contains(Build.MODEL);
    }

    static boolean isAutomaticGainControlBlacklisted()
    {
        return BLACKLISTED_AGC_MODELS.contains(Build.MODEL);
    }

    static boolean isNoiseSuppressorBlacklisted()
    {
        return BLACKLISTED_NS_MODELS.contains(Build.MODEL);
    }

    /**
     * @return true when the platform offers an echo canceler and this model is not blacklisted.
     */
    static boolean canUseAcousticEchoCanceler()
    {
        return AcousticEchoCanceler.isAvailable() && !isAcousticEchoCancelerBlacklisted();
    }

    static boolean canUseAutomaticGainControl()
    {
        return AutomaticGainControl.isAvailable() && !isAutomaticGainControlBlacklisted();
    }

    static boolean canUseNoiseSuppressor()
    {
        return NoiseSuppressor.isAvailable() && !isNoiseSuppressorBlacklisted();
    }
}

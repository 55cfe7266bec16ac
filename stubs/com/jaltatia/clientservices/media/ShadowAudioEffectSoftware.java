package com.jaltatia.clientservices.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the core's software audio processing behind AudioEffectSoftware: it keeps each
 * mode and the AGC configuration it is set to (starting from the configuration the engine was
 * given) and answers the getters from them; every call succeeds (status 0).
 */
@Implements(AudioEffectSoftware.class)
public class ShadowAudioEffectSoftware {

    private static final int SUCCESS = 0;

    private int mAgcMode = AutomaticGainControlMode.DEFAULT.intValue();
    private int mEcMode = EchoCancellationMode.DEFAULT.intValue();
    private int mEcMobileMode = EchoCancellationMobileMode.DEFAULT.intValue();
    private int mNsMode = NoiseSuppressionMode.DEFAULT.intValue();
    private boolean mLimiterEnable;
    private int mTargetLeveldBOv;
    private int mDigitalCompressionGaindB;

    @Implementation
    protected void nativeInit(long lNativeMediaEngine) {
        // A handle with no recorded configuration keeps the DEFAULT modes, a disabled limiter and
        // zero target level and gain.
        VoIPConfigurationAudio config = ShadowMediaServicesInstance.getAudioConfig(lNativeMediaEngine);
        if (config != null) {
            mAgcMode = config.getTransmitAutomaticGainControlMode().intValue();
            mEcMode = config.getEchoCancellationMode().intValue();
            mEcMobileMode = config.getEchoCancellationMobileMode().intValue();
            mNsMode = config.getTransmitNoiseSuppressionMode().intValue();
            AutomaticGainControlConfiguration agc = config.getAutomaticGainControlConfiguration();
            mLimiterEnable = agc.isLimiterEnabled();
            mTargetLeveldBOv = agc.getTargetLeveldBOv();
            mDigitalCompressionGaindB = agc.getDigitalCompressionGaindB();
        }
    }

    @Implementation
    protected int nativeSetAutomaticGainControlMode(int mode) {
        mAgcMode = mode;
        // Every setter here returns 0 whatever value it gets, so any mode is stored and read back
        // as given.
        return SUCCESS;
    }

    @Implementation
    protected int nativeGetAutomaticGainControlMode(int[] mode) {
        mode[0] = mAgcMode;
        return SUCCESS;
    }

    @Implementation
    protected int nativeSetAutomaticGainControlConfiguration(boolean limiterEnable, int targetLeveldBOv, int digitalCompressionGaindB) {
        mLimiterEnable = limiterEnable;
        mTargetLeveldBOv = targetLeveldBOv;
        mDigitalCompressionGaindB = digitalCompressionGaindB;
        return SUCCESS;
    }

    @Implementation
    protected int nativeGetAutomaticGainControlConfiguration(boolean[] limiterEnable, int[] targetLeveldBOv, int[] digitalCompressionGaindB) {
        limiterEnable[0] = mLimiterEnable;
        targetLeveldBOv[0] = mTargetLeveldBOv;
        digitalCompressionGaindB[0] = mDigitalCompressionGaindB;
        return SUCCESS;
    }

    @Implementation
    protected int nativeSetEchoCancellationMode(int mode) {
        mEcMode = mode;
        return SUCCESS;
    }

    @Implementation
    protected int nativeGetEchoCancellationMode(int[] mode) {
        mode[0] = mEcMode;
        return SUCCESS;
    }

    @Implementation
    protected int nativeSetEchoCancellationMobileMode(int mode) {
        mEcMobileMode = mode;
        return SUCCESS;
    }

    @Implementation
    protected int nativeGetEchoCancellationMobileMode(int[] mode) {
        mode[0] = mEcMobileMode;
        return SUCCESS;
    }

    @Implementation
    protected int nativeSetNoiseSuppressionMode(int mode) {
        mNsMode = mode;
        return SUCCESS;
    }

    @Implementation
    protected int nativeGetNoiseSuppressionMode(int[] mode) {
        mode[0] = mNsMode;
        return SUCCESS;
    }
}

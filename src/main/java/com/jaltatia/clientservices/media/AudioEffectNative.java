package com.jaltatia.clientservices.media;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

/**
 * Holds at most one AGC, NS and AEC instance, all bound to the current audio session id. They are
 * released whenever that id changes or on shutdown.
 */
class AudioEffectNative {
    private static final Logger mLog = Logger.getInstance(AudioEffectNative.class);

    //==================================================================================
    // Public methods
    //==================================================================================

    AudioEffectNative() {
        mLog.logD("AudioEffectNative", "startup");
    }

    public void shutdown() {
        mLog.logD("shutdown", "");
        // AudioEffect.ERROR is what the start methods treat as no session. After shutdown every
        // start returns false until a new id is set.
        mSessionId = AudioEffect.ERROR;
        stop();
    }

    /**
     * Setting the same id keeps running effects. A new id stops them all, and they stay off until
     * started again.
     */
    public void setAudioSessionId(int sessionId) {
        mLog.logD("setAudioSessionId", ": {0}", sessionId);
        // Check that session id has changed
        if (mSessionId != sessionId) {
            mSessionId = sessionId;

            // Since access to audio effect is through an audio session, if
            // session id changed turn off effects
            stop();
        }
    }

    /**
     * Stops all three effects. Each stop is a no-op for an effect never created, and a failure in
     * one does not skip the others.
     */
    public void stop() {
        mLog.logD("stop", "");
        stopAutomaticGainControl();
        stopNoiseSuppression();
        stopEchoCancellation();
    }

    //----------------------------------------------------------------------------------
    // Automatic Gain Control (AGC)
    //----------------------------------------------------------------------------------

    public boolean hasAutomaticGainControl() {
        // Check that audio effect is supported
        boolean bResult = JaltatiaAudioEffects.canUseAutomaticGainControl();

        mLog.logI("hasAutomaticGainControl", "= {0}", bResult);

        return bResult;
    }

    /**
     * Reuses a held AGC instance or creates one for the current session. If the attempt fails,
     * including a failed setEnabled on a reused instance, stopAutomaticGainControl drops the
     * instance.
     */
    public synchronized boolean startAutomaticGainControl() {
        // There must be support for AGC and a valid session
        boolean result = false;
        // With AGC unsupported or no session, nothing is created or released and false is
        // returned; an instance from an earlier start stays held.
        if (hasAutomaticGainControl() && mSessionId != AudioEffect.ERROR) {
            // Check if AGC object needs to be created
            if (mAutomaticGainControl == null) {
                try {
                    mLog.logD("startAutomaticGainControl", "creating native object");
                    // A null result and an exception both fall through to the "hardware
                    // unavailable" branch.
                    mAutomaticGainControl = AutomaticGainControl.create(mSessionId);
                } catch (Exception e) {
                    mLog.logE("startAutomaticGainControl", "creating native object exception {0}", e);
                    mAutomaticGainControl = null;
                }
            }

            if (null != mAutomaticGainControl) {
                mLog.logI("startAutomaticGainControl", "");

                // Turn on AGC
                int iResult = mAutomaticGainControl.setEnabled(true);
                if (iResult == AudioEffect.SUCCESS) {
                    result = true;
                } else {
                    mLog.logE("startAutomaticGainControl", "hardware failure code: {0}", iResult);
                }
            } else {
                mLog.logE("startAutomaticGainControl", "hardware unavailable");
            }

            // If result is not successful clean up any possibly open connection
            if (!result) {
                stopAutomaticGainControl();
            }
        }
        return result;
    }

    /**
     * Always releases and drops the instance, even if disabling fails. Returns false when nothing
     * was held or disabling failed.
     */
    public synchronized boolean stopAutomaticGainControl() {
        boolean result = false;
        if (null != mAutomaticGainControl) {
            mLog.logI("stopAutomaticGainControl", "");
            int iResult = mAutomaticGainControl.setEnabled(false);
            if (iResult == AudioEffect.SUCCESS) {
                result = true;
            } else {
                mLog.logE("stopAutomaticGainControl", "hardware failure code: {0}", iResult);
            }
            // The native effect is released even when disabling failed, as the instance is let go.
            mAutomaticGainControl.release();

            // Let go of instance
            mAutomaticGainControl = null;

        }

        return result;
    }

    //----------------------------------------------------------------------------------
    // Echo Cancellation
    //----------------------------------------------------------------------------------

    public boolean hasEchoCancellation() {
        // Check that audio effect is supported
        boolean bResult = JaltatiaAudioEffects.canUseAcousticEchoCanceler();

        mLog.logI("hasEchoCancellation", "= {0}", bResult);

        return bResult;
    }

    /**
     * Same create, enable and clean-up sequence as AGC, applied to the echo canceller.
     */
    public synchronized boolean startEchoCancellation() {
        // There must be support for AEC and a valid session
        boolean result = false;
        if (hasEchoCancellation() && mSessionId != AudioEffect.ERROR) {
            // Check if AEC object needs to be created
            if (mEchoCanceller == null) {
                try {
                    mLog.logD("startEchoCancellation", "creating native object");
                    // A null result and an exception both end as "hardware unavailable".
                    mEchoCanceller = AcousticEchoCanceler.create(mSessionId);
                } catch (Exception e) {
                    mLog.logE("startEchoCancellation", "creating native object exception {0}", e);
                    mEchoCanceller = null;
                }
            }

            if (null != mEchoCanceller) {
                mLog.logI("startEchoCancellation", "");

                // Turn on AEC
                int iResult = mEchoCanceller.setEnabled(true);
                if (iResult == AudioEffect.SUCCESS) {
                    result = true;
                } else {
                    mLog.logE("startEchoCancellation", "hardware failure code: {0}", iResult);
                }
            } else {
                mLog.logE("startEchoCancellation", "hardware unavailable");
            }

            // If result is not successful clean up any possibly open connection
            if (!result) {
                stopEchoCancellation();
            }
        }
        return result;
    }

    /**
     * The instance is released and dropped in every case. Returns false when nothing was held or
     * disabling failed.
     */
    public synchronized boolean stopEchoCancellation() {
        boolean result = false;
        if (null != mEchoCanceller) {
            mLog.logI("stopEchoCancellation", "");
            int iResult = mEchoCanceller.setEnabled(false);
            if (iResult == AudioEffect.SUCCESS) {
                result = true;
            } else {
                mLog.logE("stopEchoCancellation", "hardware failure code: {0}", iResult);
            }
            // The native effect is released even when disabling failed, as the instance is let go.
            mEchoCanceller.release();

            // Let go of instance
            mEchoCanceller = null;
        }

        return result;
    }

    //----------------------------------------------------------------------------------
    // Noise Suppressor
    //----------------------------------------------------------------------------------

    public boolean hasNoiseSuppression() {
        // Check that audio effect is supported
        boolean bResult = JaltatiaAudioEffects.canUseNoiseSuppressor();

        mLog.logI("hasNoiseSuppression", "= {0}", bResult);

        return bResult;
    }

    /**
     * Same sequence again, for the noise suppressor.
     */
    public synchronized boolean startNoiseSuppression() {
        // There must be support for NS and a valid session
        boolean result = false;
        if (hasNoiseSuppression() && mSessionId != AudioEffect.ERROR) {
            // Check if NS object needs to be created
            if (mNoiseSuppressor == null) {
                try {
                    mLog.logD("startNoiseSuppression", "creating native object");
                    mNoiseSuppressor = NoiseSuppressor.create(mSessionId);
                } catch (Exception e) {
                    mLog.logE("startNoiseSuppression", "creating native object exception {0}", e);
                    mNoiseSuppressor = null;
                }
            }

            if (null != mNoiseSuppressor) {
                mLog.logI("startNoiseSuppression", "");
                // Turn on NS
                int iResult = mNoiseSuppressor.setEnabled(true);
                if (iResult == AudioEffect.SUCCESS) {
                    result = true;
                } else {
                    mLog.logE("startNoiseSuppression", "hardware failure code: {0}", iResult);
                }
            } else {
                mLog.logE("startNoiseSuppression", "hardware unavailable");
            }

            // If result is not successful clean up any possibly open connection
            if (!result) {
                stopNoiseSuppression();
            }
        }
        return result;
    }

    /**
     * Same release rule as the other stop methods.
     */
    public synchronized boolean stopNoiseSuppression() {
        boolean result = false;
        if (null != mNoiseSuppressor) {
            mLog.logI("stopNoiseSuppression", "");
            int iResult = mNoiseSuppressor.setEnabled(false);
            if (iResult == AudioEffect.SUCCESS) {
                result = true;
            } else {
                mLog.logE("stopNoiseSuppression", "hardware failure code: {0}", iResult);
            }
            // The native effect is released even when disabling failed, as the instance is let go.
            mNoiseSuppressor.release();

            // Let go of instance
            mNoiseSuppressor = null;
        }

        return result;
    }

    //==================================================================================
    // Member variables
    //==================================================================================
    private int mSessionId = AudioEffect.ERROR;
    private AcousticEchoCanceler mEchoCanceller = null;
    private AutomaticGainControl mAutomaticGainControl = null;
    private NoiseSuppressor mNoiseSuppressor = null;
}

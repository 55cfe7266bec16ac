/*
 * Checks how the audio interface stores the user's echo cancellation, gain control and noise
 * suppression modes, and where it applies them once recording starts. Each effect runs either in
 * the engine's software processing or in one of the platform's AudioEffect instances. Both targets
 * are private fields read by reflection, so the names mAudioEffectSoftware, mAudioEffectNative,
 * mEchoCanceller, mAutomaticGainControl and mNoiseSuppressor must not change. Settings reach
 * either target only from onStartRecording or a device change onward, so the test makes its calls
 * in the order a session would.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.audiofx.AudioEffect;
import android.os.Looper;

import com.jaltatia.clientservices.provider.media.MediaConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** C7: echo cancellation, gain control and noise suppression: set, read back, applied per session and device. */
@RunWith(RobolectricTestRunner.class)
public class AudioProcessingTest {

    private AndroidAudioInterface mAudio;
    private AudioEffectSoftware mSoftware;

    @Before
    public void setUp() {
        // The platform offers all three effects.
        for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_NS}) {
            // Registering a descriptor for each effect type makes the Robolectric audio effect
            // shadow report all three types as available on the device.
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_INSERT, "effect", "platform"));
        }
        Application app = RuntimeEnvironment.getApplication();
        MediaConfiguration config = new MediaConfiguration();
        MediaServicesInstance engine = new MediaServicesInstance(app, config.getVoIPConfigurationAudio(),
                config.getVoIPConfigurationVideo(), Looper.getMainLooper());
        mAudio = (AndroidAudioInterface) engine.getAudioInterface();
        mSoftware = ReflectionHelpers.getField(mAudio, "mAudioEffectSoftware");
    }

    /** The platform effects that the audio interface holds enabled now. */
    private Set<String> platformEffectsOn() {
        AudioEffectNative platform = ReflectionHelpers.getField(mAudio, "mAudioEffectNative");
        // A TreeSet sorts the class names, so toString gives a fixed order such as
        // "[AutomaticGainControl, NoiseSuppressor]".
        Set<String> on = new TreeSet<>();
        for (String field : new String[] {"mEchoCanceller", "mAutomaticGainControl", "mNoiseSuppressor"}) {
            AudioEffect effect = ReflectionHelpers.getField(platform, field);
            // A field left null means the effect was never created, so it counts as off.
            if (effect != null && effect.getEnabled()) {
                on.add(effect.getClass().getSimpleName());
            }
        }
        return on;
    }

    @Test
    public void settingsAreKeptAndAppliedOnSessionStartAndDeviceChange() {
        assertTrue(mAudio.setEchoCancellationMode(EchoCancellationMode.MOBILE));
        assertEquals(EchoCancellationMode.MOBILE, mAudio.getEchoCancellationMode());
        assertEquals(AutomaticGainControlMode.DEFAULT, mAudio.getAutomaticGainControlMode());
        // Without a session nothing reaches the engine yet.
        assertEquals(EchoCancellationMode.DEFAULT, mSoftware.getEchoCancellationMode());

        // The argument is the recording session id; starting the session applies the stored modes.
        mAudio.onStartRecording(7);
        // MOBILE runs in the engine, tuned for the handset; the DEFAULT modes use the platform's effects.
        assertEquals(EchoCancellationMode.MOBILE, mSoftware.getEchoCancellationMode());
        assertEquals(EchoCancellationMobileMode.QUIET_EARPIECE_OR_HEADSET, mSoftware.getEchoCancellationMobileMode());
        assertEquals("[AutomaticGainControl, NoiseSuppressor]", platformEffectsOn().toString());
        // While the platform's gain control and noise suppressor are enabled, the engine's own
        // copies are set to OFF, so each effect runs in one place only.
        assertEquals(AutomaticGainControlMode.OFF, mSoftware.getAutomaticGainControlMode());
        assertEquals(NoiseSuppressionMode.OFF, mSoftware.getNoiseSuppressionMode());
        // The user's modes are unchanged by what was applied.
        assertEquals(AutomaticGainControlMode.DEFAULT, mAudio.getAutomaticGainControlMode());
        assertEquals(NoiseSuppressionMode.DEFAULT, mAudio.getNoiseSuppressionMode());

        // A change during the session is applied at once.
        assertTrue(mAudio.setAutomaticGainControlMode(AutomaticGainControlMode.ADAPTIVE_DIGITAL));
        assertTrue(mAudio.setNoiseSuppressionMode(NoiseSuppressionMode.HIGH_SUPPRESSION));
        assertEquals(AutomaticGainControlMode.ADAPTIVE_DIGITAL, mSoftware.getAutomaticGainControlMode());
        assertEquals(NoiseSuppressionMode.HIGH_SUPPRESSION, mSoftware.getNoiseSuppressionMode());
        // The non-default modes move both effects into the engine and disable the platform
        // effects, which leaves the set empty.
        assertEquals("[]", platformEffectsOn().toString());

        // A new gain configuration is kept and reaches the engine with the next change of device.
        AutomaticGainControlConfiguration agc = new AutomaticGainControlConfiguration(false, 6, 12);
        assertTrue(mAudio.setAutomaticGainControlConfiguration(agc));
        assertEquals(agc, mAudio.getAutomaticGainControlConfiguration());
        // Switching to the speaker carries the stored gain configuration into the engine and
        // retunes the mobile echo canceller from the earpiece mode to SPEAKERPHONE.
        assertTrue(mAudio.setUserRequestedDevice(AudioDevice.speaker));
        assertEquals(agc, mSoftware.getAutomaticGainControlConfiguration());
        assertEquals(EchoCancellationMobileMode.SPEAKERPHONE, mSoftware.getEchoCancellationMobileMode());

        // NATIVE falls back to the engine when the session ends and the platform effect cannot start.
        mAudio.onStopRecording(7);
        assertTrue(mAudio.setEchoCancellationMode(EchoCancellationMode.NATIVE));
        assertEquals("[]", platformEffectsOn().toString());
        mAudio.onStartRecording(8);
        // In session 8 the platform echo canceller is enabled and the engine's echo cancellation
        // is OFF, while the interface still reports the user's NATIVE mode.
        assertEquals("[AcousticEchoCanceler]", platformEffectsOn().toString());
        assertEquals(EchoCancellationMode.OFF, mSoftware.getEchoCancellationMode());
        assertEquals(EchoCancellationMode.NATIVE, mAudio.getEchoCancellationMode());
    }
}

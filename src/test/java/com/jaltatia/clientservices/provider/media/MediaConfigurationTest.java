/*
 * Checks the defaults that a new media configuration gives its audio and video configurations. It
 * also checks that video equality takes the Layer 2 marking into account. Two separately built
 * configurations must compare equal first, so the later inequality can only come from the marking.
 */
package com.jaltatia.clientservices.provider.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.clientservices.media.AutomaticGainControlConfiguration;
import com.jaltatia.clientservices.media.AutomaticGainControlMode;
import com.jaltatia.clientservices.media.EchoCancellationMobileMode;
import com.jaltatia.clientservices.media.EchoCancellationMode;
import com.jaltatia.clientservices.media.ForwardErrorCorrection;
import com.jaltatia.clientservices.media.NoiseSuppressionMode;
import com.jaltatia.clientservices.media.VoIPConfigurationAudio;
import com.jaltatia.clientservices.media.VoIPConfigurationVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C22 (media): the media configuration with its audio and video configurations. */
@RunWith(RobolectricTestRunner.class)
public class MediaConfigurationTest {

    @Test
    public void holdsAudioAndVideoConfigurationsWithTheirDefaults() {
        MediaConfiguration config = new MediaConfiguration();
        VoIPConfigurationAudio audio = config.getVoIPConfigurationAudio();
        VoIPConfigurationVideo video = config.getVoIPConfigurationVideo();

        assertEquals(EchoCancellationMode.DEFAULT, audio.getEchoCancellationMode());
        assertEquals(EchoCancellationMobileMode.DEFAULT, audio.getEchoCancellationMobileMode());
        assertEquals(AutomaticGainControlMode.DEFAULT, audio.getTransmitAutomaticGainControlMode());
        assertEquals(NoiseSuppressionMode.DEFAULT, audio.getTransmitNoiseSuppressionMode());
        // The check compares with equals against a freshly built value, so it needs value equality
        // in AutomaticGainControlConfiguration; the arguments are positional, as the constructor
        // takes them.
        assertEquals(new AutomaticGainControlConfiguration(true, 3, 9), audio.getAutomaticGainControlConfiguration());
        assertTrue(video.isEnabled());
        assertEquals(ForwardErrorCorrection.NONE, video.getForwardErrorCorrectionMode());

        // Video configurations that differ only in their Layer 2 marking differ.
        VoIPConfigurationVideo unmarked = new MediaConfiguration().getVoIPConfigurationVideo();
        assertEquals(video, unmarked);
        // Setting null is enough to make them differ, so the default marking is not null and
        // equals must cope with a null field.
        unmarked.setLayer2Marking(null);
        assertNotEquals(video, unmarked);
    }
}

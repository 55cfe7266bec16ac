/*
 * Exercises the players, the capturer and the mixer that AudioInterface creates, on an engine
 * built over the main looper. Every timed step runs only when a test advances that looper's clock
 * with idleFor. The tone test checks a player's timed stop and its looping file play, and counts
 * the listener's calls. The capturer test checks start, stop and the messages of the exceptions
 * thrown for null arguments. The mixer test feeds PCM buffers to a mixer and then reads what a
 * capturer in the same mode delivers, so the mixer is filled before the capturer starts.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.jaltatia.clientservices.media.audio.AudioCapturer;
import com.jaltatia.clientservices.media.audio.AudioCapturerConfig;
import com.jaltatia.clientservices.media.audio.AudioCapturerException;
import com.jaltatia.clientservices.media.audio.AudioCapturerMode;
import com.jaltatia.clientservices.media.audio.AudioMergeMode;
import com.jaltatia.clientservices.media.audio.AudioMixer;
import com.jaltatia.clientservices.media.audio.AudioMixerConfig;
import com.jaltatia.clientservices.media.audio.AudioMixerException;
import com.jaltatia.clientservices.media.audio.AudioMixerMode;
import com.jaltatia.clientservices.media.audio.AudioStreamListener;
import com.jaltatia.clientservices.provider.media.MediaConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** C8: tone and file player, audio capturer and audio mixer through AudioInterface. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayersTest {

    private Application mApp;
    private AudioInterface mAudio;

    @Before
    public void setUp() {
        // A new engine is built before each test, so no player, mixer or capturer carries over
        // from one test to the next.
        mApp = RuntimeEnvironment.getApplication();
        MediaConfiguration config = new MediaConfiguration();
        MediaServicesInstance engine = new MediaServicesInstance(mApp, config.getVoIPConfigurationAudio(),
                config.getVoIPConfigurationVideo(), Looper.getMainLooper());
        mAudio = engine.getAudioInterface();
    }

    @Test
    public void aTonePlaysForItsDurationAndTellsItsListenerWhenItStops() {
        // Collects every player passed to the stop callback, so the test can count the stops and
        // check that the callback names the same instance.
        final List<AudioFilePlayer> stopped = new ArrayList<>();
        AudioFilePlayer player = mAudio.createAudioFilePlayer(mApp, new AudioFilePlayerListener() {
            @Override
            public void onAudioFilePlayerStopped(AudioFilePlayer p) {
                stopped.add(p);
            }
        });
        // Nothing to play yet.
        assertFalse(player.startPlaying());

        assertTrue(player.setTone(AudioTone.INCOMING_CALL_INTERNAL));
        assertTrue(player.setDuration(3));
        assertTrue(player.setGain(-6));
        assertTrue(player.setUseSpeaker(true));
        assertEquals(AudioTone.INCOMING_CALL_INTERNAL, player.getTone());
        assertTrue(player.startPlaying());
        assertTrue(player.isPlaying());

        // With a duration of 3 the player stops at 3000 ms of looper time: after 2999 ms it still
        // plays, and the next millisecond ends it and fires the stop callback once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(player.isPlaying());
        assertEquals(1, stopped.size());
        assertTrue(stopped.get(0) == player);

        // A looping file plays until it is stopped.
        assertTrue(player.setFile("ring.wav"));
        assertTrue(player.setLoop(true));
        // A duration of 0 with looping on keeps the file playing past 60 s of idle time, so only
        // stopPlaying ends it. That stop also reaches the listener, which makes two calls in all.
        assertTrue(player.setDuration(0));
        assertTrue(player.startPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(player.isPlaying());
        assertTrue(player.stopPlaying());
        assertEquals(2, stopped.size());
        player.destroy();
    }

    @Test
    public void capturerStartsAndStopsAndNullArgumentsAreRefused() throws Exception {
        AudioStreamListener listener = new AudioStreamListener() {
            @Override
            public void onAudioSamples(ByteBuffer samples, int size) {
            }
        };
        // The listener ignores the samples, because only the capturing flag is checked here.
        AudioCapturer capturer = mAudio.createAudioCapturer(new AudioCapturerConfig(AudioCapturerMode.Record, 16000), listener);
        assertFalse(capturer.isCapturing());
        assertTrue(capturer.start());
        assertTrue(capturer.isCapturing());
        capturer.stop();
        assertFalse(capturer.isCapturing());

        try {
            // Each null argument is refused at creation with an exception whose message is
            // compared word for word, so changing the message text breaks these checks.
            mAudio.createAudioCapturer(new AudioCapturerConfig(AudioCapturerMode.Playout, 16000), null);
            fail();
        } catch (AudioCapturerException expected) {
            assertEquals("listener argument is null", expected.getMessage());
        }
        try {
            mAudio.createAudioCapturer(null, listener);
            fail();
        } catch (AudioCapturerException expected) {
            assertEquals("cfg is null", expected.getMessage());
        }
        try {
            mAudio.createAudioMixer(null);
            fail();
        } catch (AudioMixerException expected) {
            assertEquals("cfg is null", expected.getMessage());
        }
    }

    /**
     * Builds a direct little-endian buffer of two bytes per sample, the 16-bit PCM layout used for
     * both mixer input and capturer output here. For example, three samples give six bytes, which
     * is the size passed to mix below.
     */
    private static ByteBuffer pcm(short... samples) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) {
            buffer.putShort(s);
        }
        return buffer;
    }

    @Test
    public void mixerMixesTheBuffersItIsGivenIntoWhatTheCapturerRecords() throws Exception {
        AudioMixer mixer = mAudio.createAudioMixer(new AudioMixerConfig(AudioMixerMode.Record, AudioMergeMode.Mix, 8000));
        // mix returns the number of bytes it took: 6 bytes here are the three samples of each
        // buffer.
        assertEquals(6, mixer.mix(pcm((short) 100, (short) -200, (short) 30000), 1, 6));
        assertEquals(6, mixer.mix(pcm((short) 1, (short) 2, (short) 10000), 2, 6));
        final List<short[]> frames = new ArrayList<>();
        AudioCapturer capturer = mAudio.createAudioCapturer(new AudioCapturerConfig(AudioCapturerMode.Record, 8000),
                new AudioStreamListener() {
                    @Override
                    public void onAudioSamples(ByteBuffer samples, int size) {
                        // size is in bytes, so half of it is the sample count; a 10 ms frame at
                        // 8000 Hz is 80 samples, or 160 bytes.
                        short[] frame = new short[size / 2];
                        samples.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(frame);
                        frames.add(frame);
                    }
                });
        assertTrue(capturer.start());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        capturer.stop();
        // Idling after stop lets frames already scheduled reach the listener; the test expects
        // exactly two 10 ms frames from the 20 ms of capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Two frames of 10 ms at 8 kHz: the sum, clipped, then the silent microphone.
        assertEquals(2, frames.size());
        short[] expected = new short[80];
        // The two mixed buffers are summed sample by sample: 100+1=101 and -200+2=-198, while
        // 30000+10000=40000 is clipped to 32767. The other 77 samples stay zero.
        expected[0] = 101;
        expected[1] = -198;
        expected[2] = Short.MAX_VALUE;
        assertArrayEquals(expected, frames.get(0));
        assertArrayEquals(new short[80], frames.get(1));

        // In Replace mode each buffer takes the place of the previous one instead of being added
        // to it, so after 5,6 and then 7,8 the mixer's shadow holds 7,8 rather than their sums.
        AudioMixer replacing = mAudio.createAudioMixer(new AudioMixerConfig(AudioMixerMode.Record, AudioMergeMode.Replace, 8000));
        replacing.mix(pcm((short) 5, (short) 6), 1, 4);
        replacing.mix(pcm((short) 7, (short) 8), 1, 4);
        assertArrayEquals(new short[] {7, 8}, ((ShadowAudioMixerImpl) Shadow.extract(replacing)).getMixed());
    }
}

/*
 * Registers four H.264 codec descriptions with the shadow codec list, and host codecs that copy
 * input to output. It checks which codec VideoEncoder and VideoCodecInfo pick and what
 * VideoCodecInfo reports for profile, level, color format and height alignment. An encoder and a
 * decoder are then run with their private dequeue methods called reflectively, in the order the
 * core calls them. The encoder's output is fed to the decoder, so a frame must come out unchanged
 * after both copies. A format with no registered codec yields an empty driver name and no info.
 */
package com.jaltatia.clientservices.media.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Method;

/**
 * VideoCodecInfo reads the platform's codec list once, when its class loads (a device's list is
 * fixed at boot); MediaServicesInstance loads it too, so in the sandbox the other tests share it
 * holds an empty list. An extra instrumented package gives this class a sandbox of its own, so the
 * class loads after the codecs below are in the list. Robolectric drops a package that lies under
 * one already instrumented (then the sandbox is the shared one), hence a name outside them; no
 * class lives there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "videocodectest.ownsandbox")
public class VideoCodecTest {

    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;

    /**
     * profileLevels is read as profile, level pairs; integer halving drops an odd trailing value.
     * Every codec advertises a 1920x1080 format.
     */
    private static MediaCodecInfo codec(String name, boolean encoder, int[] colors, int... profileLevels) {
        CodecProfileLevel[] levels = new CodecProfileLevel[profileLevels.length / 2];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profileLevels[2 * i];
            levels[i].level = profileLevels[2 * i + 1];
        }
        CodecCapabilities caps = CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(AVC, 1920, 1080))
                .setIsEncoder(encoder)
                .setProfileLevels(levels)
                .setColorFormats(colors)
                .build();
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(caps).build();
    }

    @Before
    public void addCodecs() {
        // Every codec gets both color formats.
        int[] colors = {CodecCapabilities.COLOR_FormatYUV420SemiPlanar, CodecCapabilities.COLOR_FormatYUV420Flexible};
        // Baseline only: the encoder check wants High profile.
        ShadowMediaCodecList.addCodec(codec("c2.base.avc.encoder", true, colors,
                CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel41));
        // Listed before c2.second, so it wins the High-profile pick even though its level is only
        // 3.1.
        ShadowMediaCodecList.addCodec(codec("c2.first.avc.encoder", true, colors,
                CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel31,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel31));
        ShadowMediaCodecList.addCodec(codec("c2.second.avc.encoder", true, colors,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41));
        ShadowMediaCodecList.addCodec(codec("c2.first.avc.decoder", false, colors,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41));
        // The host's codecs copy each input buffer to an output buffer.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(AVC, copy);
        ShadowMediaCodec.addDecoder(AVC, copy);
    }

    /** The core calls the private dequeue methods through JNI. */
    private static int call(Object codec, String method) throws Exception {
        // getDeclaredMethod looks only at the runtime class, so the method must be declared on
        // VideoEncoder or VideoDecoder, not inherited.
        Method m = codec.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        // The result is cast to Integer, so the method must return an int.
        return (Integer) m.invoke(codec);
    }

    /** Dequeues output until a buffer went through (format changes come first). */
    private static void drainOne(Object codec) throws Exception {
        // Starts at 1 so that the loop runs. It stops at the first 0, the index of the first
        // buffer, or after 5 tries; any other return, such as a format change, keeps it going.
        int result = 1;
        for (int i = 0; i < 5 && result != 0; i++) {
            result = call(codec, "dequeueOutputBuffer");
        }
        assertEquals(0, result);
    }

    @Test
    public void picksCodecsByCapabilityAndRunsEncoderAndDecoderAsTheCoreDrivesThem() throws Exception {
        // The first encoder in list order that supports High profile.
        String driver = VideoEncoder.getDriverForFormat(AVC);
        assertEquals("c2.first.avc.encoder", driver);
        VideoCodecInfo info = VideoCodecInfo.getCodecInfoForFormat(true, AVC);
        assertEquals(driver, info.getName());
        // The encoder's only High entry is level 3.1, so level 3 lies within it and level 4
        // beyond.
        assertTrue(info.supportsProfileAndLevel(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel3));
        assertFalse(info.supportsProfileAndLevel(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel4));
        // Returns the profile that reaches the level, here High, rather than a boolean.
        assertEquals(CodecProfileLevel.AVCProfileHigh, info.supportsLevel(CodecProfileLevel.AVCLevel31));
        // NV12 is not listed; its semi-planar twin is.
        assertEquals(CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                info.getSupportedColorFormat(VideoCodecInfo.COLOR_FORMAT_NV12));
        // H.264 aligns to 16: 360 rounds up to 368.
        assertEquals(16, info.getHeightAlignment());
        // 360 / 16 = 22.5, rounded up to 23 × 16 = 368.
        assertEquals(368, info.getSupportedHeight(360));

        VideoEncoder encoder = new VideoEncoder(1, AVC, driver);
        ShadowVideoEncoder core = Shadow.extract(encoder);
        // Asked for 640x360, the core receives the aligned height of 368.
        assertTrue(encoder.setFormat(AVC, 640, 360, 500000, 30,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel31));
        assertEquals(640, core.getWidth());
        assertEquals(368, core.getHeight());
        assertEquals(CodecProfileLevel.AVCProfileHigh, core.getProfile());
        // A mime type other than the one the encoder was built for makes setFormat return false.
        assertFalse(encoder.setFormat("video/hevc", 640, 360, 500000, 30,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel31));

        // Not started: the core's calls fail.
        assertEquals(-1, call(encoder, "dequeueInputBuffer"));
        encoder.start();
        byte[] frame = {1, 2, 3, 4, 5, 6};
        core.offerFrame(frame);
        // After start, the offered frame is taken into input buffer 0 at the aligned size.
        assertEquals(0, call(encoder, "dequeueInputBuffer"));
        assertEquals(640, core.getInputWidth());
        assertEquals(368, core.getInputHeight());
        drainOne(encoder);
        // The copying host codec returns the input bytes unchanged.
        assertArrayEquals(frame, core.getOutputs().get(0));

        VideoDecoder decoder = new VideoDecoder(1, AVC, VideoDecoder.getDriverForFormat(AVC));
        ShadowVideoDecoder decoderCore = Shadow.extract(decoder);
        assertTrue(decoder.setFormat(AVC));
        decoder.start();
        // The encoder's output becomes the decoder's input.
        decoderCore.offerFrame(core.getOutputs().get(0));
        assertEquals(0, call(decoder, "dequeueInputBuffer"));
        drainOne(decoder);
        assertArrayEquals(frame, decoderCore.getOutputs().get(0));

        encoder.stop();
        decoder.stop();
        // After stop, the dequeue calls fail with -1 again, as before start.
        assertEquals(-1, call(encoder, "dequeueInputBuffer"));
        assertEquals(-1, call(decoder, "dequeueOutputBuffer"));
        encoder.destroy();
        decoder.destroy();
    }

    @Test
    public void aFormatWithNoAcceptedCodecFindsNothing() {
        // No registered codec handles VP9, so the encoder lookup gives an empty name and the info
        // lookup gives null.
        assertEquals("", VideoEncoder.getDriverForFormat("video/x-vnd.on2.vp9"));
        assertNull(VideoCodecInfo.getCodecInfoForFormat(false, "video/x-vnd.on2.vp9"));
    }
}

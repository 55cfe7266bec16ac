/*
 * Robolectric tests of the VideoDeviceInterface returned by a started video provider. Camera
 * presence and selection follow the cameras registered with ShadowCamera. A camera added after
 * start is seen too, because presence is checked when asked. Capture settings are checked both
 * through the interface and on the static VideoCaptureController that VideoHandler exposes.
 * Supported resolutions come from the camera. setUp registers only a back camera, and tearDown
 * stops the provider and drains the main looper.
 */
package com.jaltatia.callprovider.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.jaltatia.callprovider.cp.handlers.VideoHandler;
import com.jaltatia.callprovider.enums.CallType;
import com.jaltatia.callprovider.enums.CameraType;
import com.jaltatia.callprovider.enums.VideoCaptureOrientation;
import com.jaltatia.callprovider.enums.VideoCapturePreference;
import com.jaltatia.callprovider.enums.VideoResolution;
import com.jaltatia.callprovider.interfaces.VideoDeviceInterface;
import com.jaltatia.clientservices.media.capture.VideoCaptureController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * P4: camera and capture control through the provider's video device handler.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDeviceTest {

    private CpProvider provider;
    private VideoDeviceInterface video;

    /**
     * Registers a camera under the given id with the given facing, in the same way the other test
     * classes do.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Before
    public void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        provider = new CpProvider(RuntimeEnvironment.getApplication(), CallType.VIDEO, null, "gateway.test", 443, true, null);
        provider.start();
        video = provider.getVideoDeviceHandler();
    }

    @After
    public void tearDown() {
        provider.stop();
        // Deliveries to the main thread still queued would be lost with the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void camerasAreSelectedAndSwitched() {
        assertTrue(video.hasVideoCameraAtPosition(CameraType.BACK));
        assertFalse(video.hasVideoCameraAtPosition(CameraType.FRONT));
        // Without a front camera the back one is taken.
        video.selectCamera(CameraType.FRONT);
        assertEquals(CameraType.BACK, video.getSelectedCamera());

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertTrue(video.hasVideoCameraAtPosition(CameraType.FRONT));
        // With both cameras present, switching toggles between them: front first, then back.
        video.switchCamera();
        assertEquals(CameraType.FRONT, video.getSelectedCamera());
        video.switchCamera();
        assertEquals(CameraType.BACK, video.getSelectedCamera());
    }

    @Test
    public void captureSettingsReachTheCaptureController() {
        // This preference and orientation pair maps to the controller's LandscapePortrait_p272_30
        // params.
        video.setVideoCapturePreference(VideoCapturePreference.VideoCapturePreference_270p,
                VideoCaptureOrientation.VideoCaptureOrientation_LandscapeOrPortrait);
        assertEquals(VideoCapturePreference.VideoCapturePreference_270p, video.getVideoCapturePreference());
        assertEquals(VideoCaptureOrientation.VideoCaptureOrientation_LandscapeOrPortrait, video.getVideoCaptureOrientation());
        // The controller is static on VideoHandler, so the settings land on one process-wide
        // instance.
        assertEquals(VideoCaptureController.Params.LandscapePortrait_p272_30, VideoHandler.getVideoCaptureController().getParams());

        // A later resolution replaces the preference's params: 640x360 gives p360_30.
        video.setCameraCaptureResolution(VideoResolution.RESOLUTION_640x360);
        assertEquals(VideoResolution.RESOLUTION_640x360, video.getCameraCaptureResolution());
        assertEquals(VideoCaptureController.Params.p360_30, VideoHandler.getVideoCaptureController().getParams());
    }

    @Test
    public void supportedResolutionsComeFromTheCamera() {
        // The answer is kept for the process: forget one an earlier test may have left.
        ReflectionHelpers.setStaticField(VideoHandler.class, "supportedCameraResolutions", null);
        // Keys are "width x height" strings. The shadowed camera reports a single size, 480x272.
        assertEquals(Collections.singletonMap("480x272", VideoResolution.RESOLUTION_480x272),
                provider.getSupportedCameraCaptureResolutions());
    }
}

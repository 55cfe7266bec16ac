package com.jaltatia.clientservices.media.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import com.jaltatia.clientservices.media.gui.ShadowVideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureControllerTest {

    private VideoCaptureController mController;

    /** What the completion handler was told, on which thread. */
    private static class Result implements VideoCaptureCompletionHandler {
        boolean success;
        VideoCaptureException error;
        Thread thread;

        @Override
        public void onSuccess() {
            success = true;
            thread = Thread.currentThread();
        }

        @Override
        public void onError(VideoCaptureException e) {
            error = e;
            thread = Thread.currentThread();
        }

        boolean done() {
            return success || error != null;
        }
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null) {
            // Closes the camera and waits, so the capture threads stop before the next test.
            use(mController, null);
            mController.destroy();
            for (int i = 0; i < 20; i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static void addCamera(int id, int facing, int orientation, String sizes, String fpsRanges) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // The host keeps one Parameters object per camera id across opens.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", sizes);
        parameters.set("preview-fps-range-values", fpsRanges);
        camera.release();
    }

    private static Result use(VideoCaptureController controller, VideoCamera camera) throws Exception {
        Result result = new Result();
        controller.useVideoCamera(camera, result);
        long end = System.currentTimeMillis() + 5000;
        // The camera opens on the capture thread; the result is posted to the main looper.
        while (!result.done() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Looper.getMainLooper().getThread(), result.thread);
        return result;
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void opensTheCameraAndDeliversFramesRatesAndRotationToTheCaptureSource() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90,
                "1280x720,800x600,640x480,640x360,320x240", "(15000,15000),(7500,30000),(30000,30000)");
        mController = new VideoCaptureController();

        CameraCapturer capturer = (CameraCapturer) field(mController, VideoCaptureController.class, "m_capturer");
        assertTrue(capturer instanceof Camera1Capturer);
        assertTrue(mController.hasVideoCamera(VideoCamera.Back));
        assertFalse(mController.hasVideoCamera(VideoCamera.Front));

        // Without 540p capture the default preference is 640x480 in, 480x270 out at 30 fps.
        assertEquals(VideoCaptureController.Params.p272_30, mController.getParams());
        VideoLayerLocal layer = new VideoLayerLocal();
        mController.setLocalVideoLayer(layer);
        Result result = use(mController, VideoCamera.Back);
        assertTrue(result.success);

        Camera camera = (Camera) field(capturer.m_PreviewCallback, Camera1PreviewCallback.class, "m_camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        int[] fps = new int[2];
        parameters.getPreviewFpsRange(fps);
        assertArrayEquals(new int[] {7500, 30000}, fps);

        ShadowVideoCaptureSource source = Shadow.extract(mController.getVideoSource());
        assertEquals(ImageFormat.NV21, source.getInputFormat());
        assertEquals(640, source.getInputWidth());
        assertEquals(480, source.getOutputWidth());
        assertEquals(270, source.getOutputHeight());
        assertFalse(((ShadowVideoLayerLocal) Shadow.extract(layer)).isMirrored());
        // The current display rotation (0) reaches the source when the preview starts.
        assertEquals(90, source.getDeviceRotation());

        // 126 frames, 40 ms apart, make 5 s at 25 fps.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        frame[7] = 42;
        for (int i = 0; i < 126; i++) {
            shadowCamera.invokePreviewCallback(frame);
            ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        }
        assertEquals(126, source.getFrameCount());
        assertEquals(42, source.getLastFrame()[7]);
        assertEquals(ImageFormat.NV21, source.getLastFrameFormat());
        assertEquals(30, mController.getRequestedCaptureFrameRate());
        assertEquals(25, mController.getMeasuredCaptureFrameRate());
        assertEquals(25, mController.getMeasuredDeliverFrameRate());

        // The window manager reports the display turned to 270 degrees.
        RotationEventDispatcher.getSharedInstance().dispatchRotationChanged(Surface.ROTATION_270);
        assertEquals(180, source.getDeviceRotation());
        assertEquals(90, source.getSensorRotation());
        RotationEventDispatcher.getSharedInstance().dispatchRotationChanged(Surface.ROTATION_0);

        // Null closes the camera.
        assertTrue(use(mController, null).success);
        assertTrue(shadowCamera.isReleased());
        assertNull(capturer.m_PreviewCallback);
    }

    @Test
    public void switchingToTheFrontCameraMirrorsAndRotatesTheLocalVideo() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "640x480", "(15000,30000)");
        // No size within 640x480: the smallest one that covers it.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, "1920x1080,800x600,1280x960", "(15000,30000)");
        mController = new VideoCaptureController();
        VideoLayerLocal layer = new VideoLayerLocal();
        mController.setLocalVideoLayer(layer);
        ShadowVideoLayerLocal shadowLayer = Shadow.extract(layer);

        assertTrue(use(mController, VideoCamera.Back).success);
        assertEquals(0, shadowLayer.getRotatedCount());
        assertTrue(use(mController, VideoCamera.Front).success);
        assertTrue(shadowLayer.isMirrored());
        assertEquals(1, shadowLayer.getRotatedCount());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Front camera: (sensor + display) % 360.
        ShadowVideoCaptureSource source = Shadow.extract(mController.getVideoSource());
        assertEquals(270, source.getDeviceRotation());
        assertEquals(800, source.getInputWidth());
        assertEquals(600, source.getInputHeight());
    }

    @Test
    public void anAbsentCameraReportsAnError() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "640x480", "(15000,30000)");
        mController = new VideoCaptureController();

        Result result = use(mController, VideoCamera.Front);
        assertFalse(result.success);
        assertNotNull(result.error);
        try {
            mController.hasVideoCamera(null);
            throw new AssertionError("a null camera type must throw");
        } catch (VideoCaptureException expected) {
            // expected
        }
    }

    @Test
    public void afterDestroyUseVideoCameraReportsAnError() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "640x480", "(15000,30000)");
        VideoCaptureController controller = new VideoCaptureController();
        CameraCapturer capturer = (CameraCapturer) field(controller, VideoCaptureController.class, "m_capturer");
        capturer.destroy();
        // The threads stop once the close has run on the capture thread and reported back.
        long end = System.currentTimeMillis() + 5000;
        while (capturer.m_CaptureHandler != null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Result result = new Result();
        capturer.useVideoCamera(VideoCamera.Back, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(result.error);
    }
}

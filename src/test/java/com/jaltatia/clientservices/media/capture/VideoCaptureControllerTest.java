/*
 * Exercises video capture under Robolectric. Fake camera1 and camera2 devices are registered on
 * the host, and a controller or a Camera2Capturer opens them through useVideoCamera. Each result
 * is awaited by polling the main looper, and every callback is asserted to arrive there. The tests
 * check the chosen preview size and fps range, and what reaches the capture source and the local
 * video layer, including rotation updates. They also check how a rejecting device, destroy, and
 * closes racing an open are reported. mController and mCamera2 hold whatever a test opened, so
 * that tearDown can close it and let the capture threads stop before the next test.
 */
package com.jaltatia.clientservices.media.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.jaltatia.clientservices.media.gui.ShadowVideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureControllerTest {

    /**
     * Set only by a test that wants tearDown to close and destroy it; when both stay null,
     * tearDown does nothing.
     */
    private VideoCaptureController mController;
    private Camera2Capturer mCamera2;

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

        /**
         * Either callback counts as done; waitFor polls this, and a completion handler that is
         * never called leaves it false.
         */
        boolean done() {
            return success || error != null;
        }
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null || mCamera2 != null) {
            // Closes the camera and waits, so the capture threads stop before the next test.
            if (mController != null) {
                use(mController, null);
                mController.destroy();
            } else {
                use(mCamera2, null);
                mCamera2.destroy();
            }
            // Twenty rounds of a 5 ms sleep plus an idle of the main looper give the capture
            // thread time to post its close result and the main thread time to run it.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /**
     * Registers a camera1 camera with ShadowCamera and writes its preview sizes and fps ranges as
     * the comma-separated strings Camera.Parameters parses, e.g. "640x480" and "(15000,30000)",
     * with fps scaled by 1000.
     */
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
        // Released here so that the controller can open the same id itself later.
        camera.release();
    }

    /**
     * Two overloads because the controller and a bare capturer both take useVideoCamera; both
     * block in waitFor.
     */
    private static Result use(VideoCaptureController controller, VideoCamera camera) throws Exception {
        Result result = new Result();
        controller.useVideoCamera(camera, result);
        return waitFor(result);
    }

    private static Result use(ICameraCapturer capturer, VideoCamera camera) throws Exception {
        Result result = new Result();
        capturer.useVideoCamera(camera, result);
        return waitFor(result);
    }

    /**
     * Polls for up to 5 s, idling the main looper every 5 ms; on timeout the result comes back
     * undone and the thread check fails, because thread is still null.
     */
    private static Result waitFor(Result result) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The camera opens on the capture thread; the result is posted to the main looper.
        while (!result.done() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Whichever of onSuccess or onError fired, it must have run on the main thread.
        assertEquals(Looper.getMainLooper().getThread(), result.thread);
        return result;
    }

    /** A camera2 capturer over one back camera with 640x480 YUV output at 15-30 fps. */
    private Camera2Capturer camera2() {
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30)});
        // The keys the device lists (the host's metadata cannot list them).
        ReflectionHelpers.setField(characteristics, "mKeys", Arrays.asList(CameraCharacteristics.LENS_FACING,
                CameraCharacteristics.SENSOR_ORIENTATION, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES));
        // Registers the characteristics as camera id "0" with the shadow CameraManager.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        // Stored in mCamera2 so that tearDown closes and destroys it.
        mCamera2 = new Camera2Capturer(context);
        // These are the same params the controller defaults to in the first test.
        mCamera2.setParams(VideoCaptureController.Params.p272_30);
        return mCamera2;
    }

    /** Runs what the handler's thread has queued, and what that queued in turn. */
    private static void drain(Handler handler) throws Exception {
        // Two rounds: the first latch runs after everything queued before it, and the second runs
        // after anything those tasks posted in turn. A round fails the test if the handler's
        // thread does not reach its latch within 5 s.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            handler.post(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    /**
     * Reads a private field declared on type, which may be a superclass of owner's class, e.g.
     * m_capturer on VideoCaptureController.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void opensTheCameraAndDeliversFramesRatesAndRotationToTheCaptureSource() throws Exception {
        // The test expects the pick from these lists to be 640x480 and (7500,30000).
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90,
                "1280x720,800x600,640x480,640x360,320x240", "(15000,15000),(7500,30000),(30000,30000)");
        mController = new VideoCaptureController();

        // Read reflectively to see which capturer the controller built; with only a camera1 camera
        // registered it is a Camera1Capturer.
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

        // The camera the preview callback holds is the one useVideoCamera opened, so its
        // parameters show what was applied.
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
        // Camera1 frames are NV21; the input is 640 wide and the output 480x270, the 16:9 size of
        // p272_30.
        assertEquals(ImageFormat.NV21, source.getInputFormat());
        assertEquals(640, source.getInputWidth());
        assertEquals(480, source.getOutputWidth());
        assertEquals(270, source.getOutputHeight());
        // Back camera, so the local layer is not mirrored.
        assertFalse(((ShadowVideoLayerLocal) Shadow.extract(layer)).isMirrored());
        // The current display rotation (0) reaches the source when the preview starts.
        assertEquals(90, source.getDeviceRotation());

        // 126 frames, 40 ms apart, make 5 s at 25 fps.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // One marked byte lets the test check that the content of the last frame reached the
        // source.
        frame[7] = 42;
        // The clock advances 40 ms after each delivery, so 125 intervals separate the 126 frames;
        // the requested rate stays at the params' 30 while both measured rates come out lower.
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
        // The expected values match (sensor − display + 360) % 360 for this back camera: 90 at
        // display 0, and (90 − 270 + 360) % 360 = 180 at 270.
        assertEquals(180, source.getDeviceRotation());
        // The sensor rotation stays the camera's own 90.
        assertEquals(90, source.getSensorRotation());
        // Reset because the dispatcher is a shared instance that outlives this test.
        RotationEventDispatcher.getSharedInstance().dispatchRotationChanged(Surface.ROTATION_0);

        // Null closes the camera.
        assertTrue(use(mController, null).success);
        assertTrue(shadowCamera.isReleased());
        // Closing also clears the capturer's preview callback.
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
        // Opening the back camera first leaves the layer unrotated; the switch to the front camera
        // rotates it once and turns mirroring on.
        assertEquals(0, shadowLayer.getRotatedCount());
        assertTrue(use(mController, VideoCamera.Front).success);
        assertTrue(shadowLayer.isMirrored());
        assertEquals(1, shadowLayer.getRotatedCount());
        // Id 1 is the front camera registered above.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Front camera: (sensor + display) % 360.
        ShadowVideoCaptureSource source = Shadow.extract(mController.getVideoSource());
        // 270 + 0 at display rotation 0.
        assertEquals(270, source.getDeviceRotation());
        assertEquals(800, source.getInputWidth());
        assertEquals(600, source.getInputHeight());
    }

    @Test
    public void anAbsentCameraReportsAnError() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "640x480", "(15000,30000)");
        mController = new VideoCaptureController();

        // Only a back camera exists, so asking for the front one ends in onError, still on the
        // main thread as waitFor checks.
        Result result = use(mController, VideoCamera.Front);
        assertFalse(result.success);
        assertNotNull(result.error);
        try {
            // useVideoCamera treats null as close, but hasVideoCamera rejects a null type by
            // throwing VideoCaptureException.
            mController.hasVideoCamera(null);
            throw new AssertionError("a null camera type must throw");
        } catch (VideoCaptureException expected) {
            // expected
        }
    }

    /** A device camera that rejects the parameters it is given ("setParameters failed"). */
    @Implements(Camera.class)
    public static class ShadowRejectingCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow instance itself; the test clears it before
         * use.
         */
        static boolean sReleased;

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            throw new RuntimeException("setParameters failed");
        }

        @Implementation
        protected void release() {
            // Keeps the base shadow's release bookkeeping before recording the release.
            super.release();
            sReleased = true;
        }
    }

    @Test
    @Config(shadows = ShadowRejectingCamera.class)
    public void aCameraThatRejectsItsParametersIsReleasedAndReportsAnError() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "640x480", "(15000,30000)");
        // addCamera has already released a camera through this shadow, so the flag is cleared only
        // after it.
        ShadowRejectingCamera.sReleased = false;
        mController = new VideoCaptureController();

        assertNotNull(use(mController, VideoCamera.Back).error);
        assertTrue(ShadowRejectingCamera.sReleased);
    }

    @Test
    public void afterDestroyUseVideoCameraReportsAnError() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "640x480", "(15000,30000)");
        VideoCaptureController controller = new VideoCaptureController();
        CameraCapturer capturer = (CameraCapturer) field(controller, VideoCaptureController.class, "m_capturer");
        // destroy is called on the capturer directly, so mController stays null and tearDown skips
        // this test.
        capturer.destroy();
        // The threads stop once the close has run on the capture thread and reported back.
        long end = System.currentTimeMillis() + 5000;
        // m_CaptureHandler becomes null once the threads have stopped; the wait gives up after 5
        // s.
        while (capturer.m_CaptureHandler != null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Result result = new Result();
        capturer.useVideoCamera(VideoCamera.Back, result);
        // The error is read after a single idle of the main looper, with no polling loop.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(result.error);
    }

    @Test
    public void camera2ClosedWhileItOpensIsClosedOnceOpenAndAnErrorAfterwardsKeepsTheLockWhole() throws Exception {
        Camera2Capturer capturer = camera2();
        // The device has not answered yet when the close is asked for.
        CountDownLatch answer = new CountDownLatch(1);
        // Blocks the preview handler's thread for up to 5 s, until answer counts down, so work
        // queued on that thread waits behind it.
        capturer.m_PreviewHandler.post(() -> {
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Success is reported while the preview thread is still blocked.
        assertTrue(use(capturer, VideoCamera.Back).success);
        Result closed = new Result();
        // Not awaited yet: the close must start while the preview thread is still blocked.
        capturer.useVideoCamera(null, closed);
        // The capture thread has taken the close up before the device answers.
        while (!shadowOf(capturer.m_CaptureHandler.getLooper()).isIdle()) {
            Thread.sleep(5);
        }
        // A further pause before the preview thread is freed, so the close is already under way
        // when that thread runs again.
        Thread.sleep(50);
        answer.countDown();
        assertTrue(waitFor(closed).success);
        // Runs what the freed thread queued, and anything that work queued in turn.
        drain(capturer.m_PreviewHandler);
        // Session and device both end null and the camera is not started, so an open that finished
        // after the close was asked for was still closed.
        assertNull(field(capturer, Camera2Capturer.class, "m_CaptureSession"));
        assertNull(field(capturer, Camera2Capturer.class, "m_CameraDevice"));
        assertFalse(capturer.isCameraStarted());

        // Opened and configured, then the device goes away: the error reaches the application and
        // the open/close lock keeps its one permit.
        Result result = use(capturer, VideoCamera.Back);
        drain(capturer.m_PreviewHandler);
        assertNotNull(field(capturer, Camera2Capturer.class, "m_CaptureSession"));
        // Simulates the device going away after the session exists.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).triggerDisconnect();
        drain(capturer.m_PreviewHandler);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(result.error);
        // One permit means the error path released the lock exactly once; zero would leave the
        // next open blocked, and two would let two opens overlap.
        assertEquals(1, capturer.m_CameraOpenCloseLock.availablePermits());
    }

    @Test
    public void camera2DeviceClosedWhileTheSessionIsCreatedReportsAnErrorAndFreesTheLock() throws Exception {
        Camera2Capturer capturer = camera2();
        Result result = new Result();
        // The preview start waits for the rotation dispatcher while the device is closed.
        synchronized (RotationEventDispatcher.getSharedInstance()) {
            // Holding the shared dispatcher's monitor keeps the preview start from finishing while
            // the test closes the device.
            capturer.useVideoCamera(VideoCamera.Back, result);
            long end = System.currentTimeMillis() + 5000;
            // Waits up to 5 s for the capturer to set its preview callback before closing the
            // device.
            while (capturer.m_PreviewCallback == null && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            ((CameraDevice) field(capturer, Camera2Capturer.class, "m_CameraDevice")).close();
        }
        // The error is posted before the capture thread releases the lock: wait for both.
        long end = System.currentTimeMillis() + 5000;
        while ((result.error == null || capturer.m_CameraOpenCloseLock.availablePermits() != 1)
                && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result.error);
        assertEquals(1, capturer.m_CameraOpenCloseLock.availablePermits());
    }
}

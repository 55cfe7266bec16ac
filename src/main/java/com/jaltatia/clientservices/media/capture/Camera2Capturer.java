/*
 * Drives one camera through the Android camera2 API and feeds its YUV frames to the capture
 * source. startCamera picks the first camera whose facing matches the selector and opens it.
 * onOpened then runs configureCameraSession, which picks an output size and fps range, builds a
 * preview request targeting an ImageReader, and creates a capture session; that session's
 * onConfigured starts the repeating request. Frames reach Camera2PreviewCallback on
 * m_CaptureHandler, while device and session callbacks run on m_PreviewHandler.
 * m_CameraOpenCloseLock, together with m_bStartPending, keeps stopCamera from tearing down state
 * while that asynchronous start is still in progress.
 */
package com.jaltatia.clientservices.media.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.jaltatia.clientservices.media.Logger;

import java.util.Collections;
import java.util.List;

/**
 * A class representing Android camera capturer implementation with Android "camera2" package.
 */
class Camera2Capturer extends CameraCapturer
{
    private static final Logger mLog = Logger.getInstance(Camera2Capturer.class);

    /**
     * Constructs a Camera2Capturer object and obtains the camera manager from the given context.
     *
     * @param context The Android Context
     */
    @SuppressWarnings("this-escape")
    Camera2Capturer(Context context)
    {
        mLog.logI("Camera2Capturer", "Using Camera2Capturer");
        // getSystemService can return null; startCamera and findCameraOfType check m_CameraManager
        // before use, so a null manager means no camera is ever found or opened.
        m_CameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void destroy()
    {
        mLog.logI("destroy", "");
        super.destroy();
    }

    @Override
    public boolean hasVideoCamera(VideoCamera cameraSelector) throws VideoCaptureException
    {
        // Starts from the base answer and can only raise it to true: a camera found here overrides
        // a false, but a missing one never clears a true from the base class.
        boolean bResult = super.hasVideoCamera(cameraSelector);

        try
        {
            String cameraId = findCameraOfType(cameraSelector);
            if (null != cameraId)
            {
                bResult = true;
            }
        }
        catch (CameraAccessException e)
        {
            mLog.logE("hasVideoCamera", "Failed to get camera info", e);
            // Callers see only VideoCaptureException, with the camera access failure kept as its
            // cause.
            throw new VideoCaptureException("Failed to get camera info", e);
        }

        return bResult;
    }

    @Override
    public void startCamera(VideoCamera cameraSelector) throws VideoCaptureException
    {
        mLog.logI("startCamera", "");
        boolean bCameraOpened = false;

        try
        {
            // The lock is held across the asynchronous open and configure. From openCamera on,
            // ownership passes to the callbacks. onDisconnected, onError, onConfigured,
            // onConfigureFailed or the catch in configureCameraSession releases it, or the catch
            // below when openCamera throws; releaseStartLock lets only the first of them release
            // it. Otherwise the finally below releases it.
            m_CameraOpenCloseLock.acquire();

            super.startCamera(cameraSelector);

            // If the manager, selector or preview handler is missing, or no camera matches below,
            // nothing is opened and no error is reported; bCameraOpened stays false, so the
            // finally releases the lock and the call just returns.
            if (null != m_CameraManager && null != cameraSelector && null != m_PreviewHandler)
            {
                String cameraId = findCameraOfType(cameraSelector);
                if (null != cameraId)
                {
                    // This means the lock now belongs to the callbacks, not that the camera is
                    // open. Set before openCamera, whose callbacks can run before it returns.
                    m_bStartPending = true;
                    bCameraOpened = true;
                    // Callbacks are delivered on m_PreviewHandler. onOpened continues with
                    // configureCameraSession, which takes over releasing the lock; onDisconnected
                    // and onError close the device they are given and report an error instead.
                    m_CameraManager.openCamera(cameraId, new CameraDevice.StateCallback()
                    {
                        @Override
                        public void onOpened(CameraDevice cameraDevice)
                        {
                            mLog.logI("startCamera callback.onOpened", ": camera={0}", cameraDevice.getId());
                            configureCameraSession(cameraDevice);
                        }

                        @Override
                        public void onDisconnected(CameraDevice cameraDevice)
                        {
                            mLog.logW("startCamera callback.onDisconnected", ": camera={0}", cameraDevice.getId());
                            cameraDevice.close();
                            reportError(new VideoCaptureException("Camera is disconnected"));
                            releaseStartLock();
                        }

                        @Override
                        public void onError(CameraDevice cameraDevice, int error)
                        {
                            mLog.logE("startCamera callback.onError", ": camera={0} error={1}", cameraDevice.getId(), error);
                            cameraDevice.close();
                            reportError(new VideoCaptureException("Camera error " + error));
                            releaseStartLock();
                        }
                    }, m_PreviewHandler);
                }
            }
        }
        catch (Throwable e)
        {
            mLog.logE("startCamera", "Failed to start camera", e);
            // Only when openCamera threw, possibly after posting onError, does this release the lock.
            releaseStartLock();
            // Any failure in the try block, including one from super.startCamera or the camera
            // lookup, is rethrown wrapped; when it happened before m_bStartPending was set,
            // releaseStartLock does nothing and the finally releases the lock.
            throw new VideoCaptureException("Failed to start camera", e);
        }
        finally
        {
            if (!bCameraOpened)
            {
                m_CameraOpenCloseLock.release();
            }
        }
    }

    private void configureCameraSession(CameraDevice cameraDevice)
    {
        try
        {
            // Stored first so that stopCamera can close the device even when a later step here
            // throws.
            m_CameraDevice = cameraDevice;

            CameraCharacteristics characteristics = m_CameraManager.getCameraCharacteristics(m_CameraDevice.getId());
            logCameraHardwareLevel(characteristics);

            VideoCaptureController.Params params = getParams();
            final int nCaptureFormat = ImageFormat.YUV_420_888;
            // Picks the largest supported YUV size that fits inside the requested input size, as
            // traced in getBestCameraSize; the source is told the chosen size, which can be
            // smaller than params asked for.
            Size selectedSize = getBestCameraSize(characteristics, nCaptureFormat, new Size(params.inputWidth, params.inputHeight));

            final int    nDeliverFormat  = 0x3231564E; // NV12
            if (null != m_VideoCaptureSource)
            {
                m_VideoCaptureSource.setVideoInputFormat(-1, selectedSize.getWidth(), selectedSize.getHeight());
                m_VideoCaptureSource.setVideoOutputFormat(nDeliverFormat, params.outputWidth, params.outputHeight, params.outputRotate, params.outputScale);
            }

            m_CaptureRequest = m_CameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            boolean bBackCamera = isBackCamera(characteristics);
            int     nSensorOrientation = getSensorOrientation(characteristics);

            Camera2PreviewCallback pPreviewCallback = new Camera2PreviewCallback(m_VideoCaptureSource, bBackCamera, nSensorOrientation);
            // From here isCameraStarted stays true until stopCamera, even if the session is never
            // configured.
            m_PreviewCallback = pPreviewCallback;
            m_PreviewCallback.startPreview();

            // Sized and formatted to match the chosen camera output, with room for up to 10 images
            // outstanding at once.
            m_ImageReader = ImageReader.newInstance(selectedSize.getWidth(), selectedSize.getHeight(), nCaptureFormat, 10);
            // Frames are handled on m_CaptureHandler, while device and session callbacks use
            // m_PreviewHandler.
            m_ImageReader.setOnImageAvailableListener(pPreviewCallback, m_CaptureHandler);
            m_CaptureRequest.addTarget(m_ImageReader.getSurface());

            // When an AE range covers the requested fps, the camera is asked for that range and
            // the callback expects capture at params.framesPerSecond. Otherwise the request keeps
            // its default AE range and the callback is told 30. Delivery is requested at
            // params.framesPerSecond in both cases: for example, 15 fps with no matching range
            // gives capture 30 and deliver 15.
            Range<Integer> fpsRange = getPreferredFPS(characteristics);
            if (null != fpsRange)
            {
                m_CaptureRequest.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                m_PreviewCallback.setRequestedCaptureFrameRate(params.framesPerSecond);
            }
            else
            {
                m_PreviewCallback.setRequestedCaptureFrameRate(30);
            }
            m_PreviewCallback.setRequestedDeliverFrameRate(params.framesPerSecond);

            m_CaptureRequest.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

            List<Surface> surfaceList = null;

            try
            {
                surfaceList = Collections.singletonList(m_ImageReader.getSurface());
                // Only the ImageReader surface is configured, matching the single target added to
                // the request above; the outcome arrives on m_PreviewHandler.
                m_CameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback()
                {
                    @Override
                    public void onConfigured(CameraCaptureSession session)
                    {
                        mLog.logI("configureCameraSession callback.onConfigured", "");
                        try
                        {
                            // Kept so stopCamera can close the session; it is set nowhere else.
                            m_CaptureSession = session;
                            CaptureRequest pRequest = m_CaptureRequest.build();

                            // Repeats the preview request with no per-capture callback, so frames
                            // arrive only through the ImageReader listener. reportSuccess runs
                            // only if this call does not throw.
                            m_CaptureSession.setRepeatingRequest(pRequest, null, m_CaptureHandler);
                            reportSuccess();
                        }
                        catch (CameraAccessException e)
                        {
                            reportError(new VideoCaptureException("Failed to configure capture session" + e.getMessage(), e));
                            mLog.logE("configureCameraSession", "createCaptureSession: Failed to update preview", e);
                        }
                        finally
                        {
                            // Released whether or not the repeating request started, which ends
                            // this start's hold on the lock.
                            releaseStartLock();
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session)
                    {
                        mLog.logE("configureCameraSession", " Failed to configure capture session");
                        reportError(new VideoCaptureException("Failed to configure capture session"));
                        releaseStartLock();
                    }
                }, m_PreviewHandler);
            }
            catch (Exception e)
            {
                // Release Surface objects in case CameraDevice.createCaptureSession() fails
                if (null != surfaceList)
                {
                    for (Surface surface : surfaceList)
                    {
                        if (null != surface)
                        {
                            surface.release();
                        }
                    }
                }
                // The outer catch reports the error and releases the lock.
                throw e;
            }
        }
        catch (Exception e)
        {
            mLog.logE("configureCameraSession", "Failed to configure camera session", e);
            // Errors are reported here, not thrown, because this method runs inside onOpened,
            // where no caller can catch them.
            reportError(new VideoCaptureException("Failed to configure camera session. " + e.getMessage(), e));
            releaseStartLock();
        }
    }

    /**
     * Releases m_CameraOpenCloseLock for the start that holds it, once: a disconnect or an error
     * can come after the session callbacks released it, and openCamera can both throw and post
     * onError.
     */
    private synchronized void releaseStartLock()
    {
        // The check and clear happen under this object's monitor, so two callbacks or threads
        // cannot both see true and release the lock twice.
        if (m_bStartPending)
        {
            m_bStartPending = false;
            m_CameraOpenCloseLock.release();
        }
    }

    @Override
    public void stopCamera() throws VideoCaptureException
    {
        mLog.logI("stopCamera", "");
        // Teardown order: the session stops its repeating request before the ImageReader surface
        // it targets is closed. The device, which owns the session, is closed last. It takes
        // m_CameraOpenCloseLock, so a pending open and configure finish first.
        super.stopCamera();

        try
        {
            m_CameraOpenCloseLock.acquire();
        }
        catch (InterruptedException e)
        {
            // If interrupted while waiting, nothing is closed and the lock is not held, so no
            // release follows.
            throw new VideoCaptureException("Interrupted while waiting to close camera", e);
        }

        // Each resource is nulled after closing, so a second stopCamera call only takes and
        // releases the lock.
        if (null != m_CaptureSession)
        {
            m_CaptureSession.close();
            m_CaptureSession = null;
        }

        if (null != m_PreviewCallback)
        {
            // Clearing m_PreviewCallback here is what makes isCameraStarted return false, since
            // m_bStartPending is already false once the lock is held.
            m_PreviewCallback.stopPreview();
            m_PreviewCallback = null;
        }

        if (null != m_ImageReader)
        {
            m_ImageReader.close();
            m_ImageReader = null;
        }

        if (null != m_CameraDevice)
        {
            m_CameraDevice.close();
            m_CameraDevice = null;
        }
        m_CameraOpenCloseLock.release();
    }

    @Override
    public boolean isCameraStarted()
    {
        // True while the camera opens, so a close asked for meanwhile waits for it in stopCamera,
        // and from session setup until stopCamera, even if configuring the session later fails.
        return (null != m_PreviewCallback) || m_bStartPending;
    }

    /**
     * Returns the id of the first camera, in getCameraIdList order, whose facing matches the
     * selector. It returns null when none matches or the manager is missing. Only Front and Back
     * selectors can match. isBackCamera counts any facing other than back, external included, as
     * front, and counts a camera with no facing key as back.
     */
    private String findCameraOfType(VideoCamera cameraSelector) throws CameraAccessException
    {
        String result = null;
        if (null != m_CameraManager)
        {
            for (String cameraId : m_CameraManager.getCameraIdList())
            {
                CameraCharacteristics characteristics = m_CameraManager.getCameraCharacteristics(cameraId);
                if (null != characteristics)
                {
                    boolean bBackCamera = isBackCamera(characteristics);
                    if ((cameraSelector.facing == VideoCamera.Front.facing && !bBackCamera) ||
                        (cameraSelector.facing == VideoCamera.Back.facing && bBackCamera))
                    {
                        result = cameraId;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only logs. A missing key, or a null value whose unboxing into int throws, is logged as a
     * missing key. Levels other than the three listed are logged by number.
     */
    private void logCameraHardwareLevel(CameraCharacteristics characteristics)
    {
        if (characteristics.getKeys().contains(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL))
        {
            try
            {
                int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                switch (deviceLevel)
                {
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    mLog.logI("logCameraHardwareLevel", "Device hardware level: FULL");
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                    mLog.logI("logCameraHardwareLevel", "Device hardware level: LEGACY");
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    mLog.logI("logCameraHardwareLevel", "Device hardware level: LIMITED");
                    break;
                default:
                    mLog.logI("logCameraHardwareLevel", "Unknown device level {0}", deviceLevel);
                    break;
                }
            }
            catch (Exception e)
            {
                mLog.logE("logCameraHardwareLevel", "Failed to find CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL key");
            }
        }
        else
        {
            mLog.logE("logCameraHardwareLevel", "Failed to find CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL key");
        }
    }

    /**
     * Logs each size with its index; getBestCameraSize checks that sizes is not null before
     * calling.
     */
    private void logCameraResolutions(Size[] sizes)
    {
        for (int i = 0; i < sizes.length; ++i)
        {
            mLog.logI("logCameraResolutions", "Camera supported resolution: {0}. {1}", i, sizes[i]);
        }
    }

    /**
     * Returns a size chosen from the camera's output sizes for nFormat, or null if the
     * configuration map, the size list or any fitting size is missing.
     */
    private Size getBestCameraSize(CameraCharacteristics characteristics, int nFormat, Size targetSize)
    {
        Size cameraSize = null;

        if (characteristics.getKeys().contains(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP))
        {
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            Size[] sizes = map.getOutputSizes(nFormat);
            if (null != sizes)
            {
                logCameraResolutions(sizes);

                int bestWidth  = 0;
                int bestHeight = 0;

                // A size is taken only if it fits within the target and is at least as large as
                // the current best in both dimensions, so the result depends on list order. With
                // target 640x480 and sizes 640x360 then 480x480, 640x360 is taken and 480x480 is
                // rejected because 480 < 640, giving 640x360. Sizes 320x240 then 640x480 give
                // 640x480.
                for (Size size : sizes)
                {
                    if ((bestWidth  <= size.getWidth() ) && (size.getWidth()  <= targetSize.getWidth() ) &&
                        (bestHeight <= size.getHeight()) && (size.getHeight() <= targetSize.getHeight()) )
                    {
                        bestWidth  = size.getWidth();
                        bestHeight = size.getHeight();
                    }
                }

                // A zero dimension here means no listed size fit the target.
                if ((0 != bestWidth) && (0 != bestHeight))
                {
                    cameraSize = new Size(bestWidth, bestHeight);
                    mLog.logI("getBestCameraSize", "Selected camera resolution: {0} for target size:{1} format:{2}", cameraSize, targetSize, getImageFormatString(nFormat));
                }
                else
                {
                    mLog.logE("getBestCameraSize", "Failed to find suitable resolution for target size:{0} format:{1}", targetSize, getImageFormatString(nFormat));
                }
            }
            else
            {
                mLog.logE("getBestCameraSize", "Failed to find any resolutions for target size:{0} format:{1}", targetSize, getImageFormatString(nFormat));
            }
        }
        else
        {
            mLog.logE("getBestCameraSize", "Failed to find CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP key for target size:{0} format:{1}", targetSize, getImageFormatString(nFormat));
        }

        return cameraSize;
    }

    /**
     * Defaults to true when the facing key is missing or unreadable, so such cameras match a Back
     * selector in findCameraOfType.
     */
    private boolean isBackCamera(CameraCharacteristics characteristics)
    {
        boolean bBackCamera = true;

        if (characteristics.getKeys().contains(CameraCharacteristics.LENS_FACING))
        {
            try
            {
                bBackCamera = CameraCharacteristics.LENS_FACING_BACK == characteristics.get(CameraCharacteristics.LENS_FACING);
            }
            catch (Exception e)
            {
                mLog.logE("isBackCamera", "Failed to find CameraCharacteristics.LENS_FACING key");
            }
        }
        else
        {
            mLog.logE("isBackCamera", "Failed to find CameraCharacteristics.LENS_FACING key");
        }

        return bBackCamera;
    }

    /**
     * Returns the reported sensor orientation in degrees, or 0 when the key is missing or
     * unreadable.
     */
    private int getSensorOrientation(CameraCharacteristics characteristics)
    {
        int orientation = 0;

        if (characteristics.getKeys().contains(CameraCharacteristics.SENSOR_ORIENTATION))
        {
            try
            {
                orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            }
            catch (Exception e)
            {
                mLog.logE("getSensorOrientation", "Failed to find CameraCharacteristics.SENSOR_ORIENTATION key");
            }
        }
        else
        {
            mLog.logE("getSensorOrientation", "Failed to find CameraCharacteristics.SENSOR_ORIENTATION key");
        }

        return orientation;
    }

    /**
     * Returns the first advertised AE target fps range that contains the requested fps, or null.
     */
    private Range<Integer> getPreferredFPS(CameraCharacteristics characteristics)
    {
        Range<Integer> preferredRange = null;

        if (characteristics.getKeys().contains(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES))
        {
            @SuppressWarnings("unchecked")
            Range<Integer>[] fpsRange = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

            final Integer nFPS = getParams().framesPerSecond;
            // Some devices report fps ranges scaled by 1000
            final Integer nFPMS = nFPS * 1000;
            mLog.logI("getPreferredFPS", "{0}", nFPS);
            // A null array from get makes the for-each throw, and the catch logs it as a missing
            // key.
            try
            {
                for (Range<Integer> range : fpsRange)
                {
                    mLog.logI("getPreferredFPS", "Supported fps range: {0}", range);

                    // For 15 fps, a range of [7, 15] matches directly and [15000, 30000] matches
                    // through nFPMS; if the only range is [24, 30], nothing matches and null is
                    // returned.
                    if (range.contains(nFPS) || range.contains(nFPMS))
                    {
                        mLog.logI("getPreferredFPS", "Selecting fps range: {0} for {1}", range, nFPS);
                        preferredRange = range;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                mLog.logE("getPreferredFPS", "Failed to find CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES key");
            }

            if (null == preferredRange)
            {
                mLog.logE("getPreferredFPS", "Failed to find preferred fps range for target: {0}", nFPS);
            }
        }
        else
        {
            mLog.logE("getPreferredFPS", "Failed to find CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES key");
        }

        return preferredRange;
    }

    /**
     * Null when the context gives no camera service; startCamera then opens nothing.
     */
    private CameraManager          m_CameraManager   = null;
    /**
     * Set in configureCameraSession once the device opens; stopCamera closes and clears it.
     */
    private CameraDevice           m_CameraDevice    = null;
    private CameraCaptureSession   m_CaptureSession  = null;
    /**
     * The builder is kept so onConfigured can build the final request once the session is ready.
     */
    private CaptureRequest.Builder m_CaptureRequest  = null;
    /**
     * Created for each start in configureCameraSession; its surface is the session's only output.
     */
    private ImageReader            m_ImageReader     = null;
    /** True while a start holds m_CameraOpenCloseLock across the asynchronous open and configure. */
    private volatile boolean       m_bStartPending   = false;
}

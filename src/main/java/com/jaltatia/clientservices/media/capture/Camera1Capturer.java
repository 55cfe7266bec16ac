/*
 * Opens an Android Camera API camera for video capture as a CameraCapturer subclass. startCamera
 * walks the device cameras and opens the first one whose facing matches the request. It sets that
 * camera's preview format, size and frame rate from the controller params through
 * adjustCameraParameters and its two best-fit helpers. It then sets the input and output formats
 * on m_VideoCaptureSource and hands the open camera to a Camera1PreviewCallback. From then on that
 * callback owns the camera: stopCamera stops it through the callback and clears it, and
 * isCameraStarted reports whether a callback is held.
 */
package com.jaltatia.clientservices.media.capture;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures video (images) from a camera.
 */
class Camera1Capturer extends CameraCapturer
{
    private static final Logger mLog = Logger.getInstance(Camera1Capturer.class);

    /**
     * Constructor.
     */
    Camera1Capturer()
    {
        mLog.logI("Camera1Capturer", "Using Camera1Capturer");
    }

    /**
     * Destructor.
     */
    @Override
    public void destroy()
    {
        mLog.logI("destroy", "");
        super.destroy();
    }

    /**
     * Determines if a camera of the given type is present.
     * @return Result indicating if a platform camera of the given type is present.
     */
    @Override
    public boolean hasVideoCamera(VideoCamera cameraType)
            throws VideoCaptureException
    {
        // The base class answer is used only as the fallback when no device camera has the
        // requested facing; a match returns true at once.
        boolean bResult = super.hasVideoCamera(cameraType);

        try
        {
            // One CameraInfo is reused and refilled for each camera id.
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();
            for (int cameraId = 0; cameraId < cameraCount; cameraId++)
            {
                Camera.getCameraInfo(cameraId, cameraInfo);
                if (cameraInfo.facing == cameraType.facing)
                    return true;
            }
        }
        catch(Throwable e)
        {
            // Any failure while querying, runtime errors included, is logged and rethrown wrapped
            // as VideoCaptureException, so callers see one checked type.
            mLog.logE("hasPlatformCamera",
                    "Failed to get camera info",
                    e);
            throw new VideoCaptureException("Failed to get camera info", e);
        }

        return bResult;
    }

    /**
     * Starts the video camera capturing.
     * @param cameraType desired type of camera.
     */
    @Override
    public void startCamera(VideoCamera cameraType)
            throws VideoCaptureException
    {
        // super.startCamera runs before any camera is opened here.
        super.startCamera(cameraType);
        // The camera opened last. The catch below releases it while no preview callback owns it.
        Camera camera = null;
        try
        {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();
            // Takes the first camera with the requested facing that opens and reports a usable
            // preview size. If none does, no preview callback is created and the start fails.
            for(int cameraId = 0; cameraId < cameraCount; cameraId++)
            {
                Camera.getCameraInfo(cameraId, cameraInfo);
                if(cameraInfo.facing == cameraType.facing)
                {
                    // If Camera.open throws, the whole loop ends in the catch below; a null return
                    // just moves on to the next camera with this facing.
                    camera = Camera.open(cameraId);
                    if (camera == null)
                        continue;

                    // Parameters are logged as the camera reports them, then adjusted and written
                    // back. The preview size and format read next come from this adjusted copy,
                    // not from a fresh read of the camera.
                    Camera.Parameters parameters = camera.getParameters();
                    logCameraParameters(parameters);

                    adjustCameraParameters(parameters);
                    camera.setParameters(parameters);

                    Camera.Size size = parameters.getPreviewSize();
                    // A missing or non-positive size would give a zero or negative buffer length
                    // below, so this camera is released and the next one is tried.
                    if(size == null || size.height <= 0 || size.width <= 0)
                    {
                        camera.release();
                        camera = null;
                        continue;
                    }

                    boolean bBackCamera =
                            (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK);

                    // Buffer length is width times height times bits per pixel, divided by 8. For
                    // NV21 at 640x480, getBitsPerPixel gives 12, so 640*480*12/8 = 460800 bytes.
                    int nCaptureFormat = parameters.getPreviewFormat();
                    int nBitsPerPixel =
                            ImageFormat.getBitsPerPixel(nCaptureFormat);
                    int nBufferSize =
                            (size.width * size.height * nBitsPerPixel / 8);

                    // 842094158 is the NV12 fourcc.
                    int nDeliverFormat =
                            Build.CPU_ABI.contains("arm") ?
                                    842094158 :
                                    ImageFormat.YUV_420_888;


                    // When this platform check holds, the format passed to the source and the
                    // callback is forced to NV21. The buffer length above still uses the format
                    // the camera reported.
                    if(MediaServicesInstance.IsVantagePlatform2())
                        nCaptureFormat = ImageFormat.NV21;

                    // Buffered preview mode delivers frames only into buffers queued here. Two are
                    // queued so one can be filled while the other is handled, and the callback
                    // re-queues each buffer after use.
                    camera.addCallbackBuffer(new byte[nBufferSize]);
                    camera.addCallbackBuffer(new byte[nBufferSize]);

                    // When this platform check holds, three more buffers are queued, five in all.
                    if(MediaServicesInstance.IsVantagePlatform())
                    {
                    	camera.addCallbackBuffer(new byte[nBufferSize]);
                    	camera.addCallbackBuffer(new byte[nBufferSize]);
                    	camera.addCallbackBuffer(new byte[nBufferSize]);
                    }

                    // The params are read once and used for both the output format and the frame
                    // rates.
                    VideoCaptureController.Params params = getParams();

                    // With no capture source, no formats are set, but the preview callback is
                    // still created and started.
                    if(m_VideoCaptureSource != null)
                    {
                        mLog.logW("startCamera", "m_captureSource.setVideoInputFormat({0} {1}x{2})",
                                getImageFormatString(nCaptureFormat), size.width, size.height);
                        m_VideoCaptureSource.setVideoInputFormat(nCaptureFormat, size.width, size.height);

                        mLog.logW("startCamera",
                                "m_captureSource.setVideoOutputFormat({0} {1}x{2} rotate:{3} scale:{4})",
                                getImageFormatString(nDeliverFormat),
                                params.outputWidth,
                                params.outputHeight,
                                params.outputRotate,
                                params.outputScale);
                        m_VideoCaptureSource.setVideoOutputFormat(nDeliverFormat,
                                params.outputWidth,
                                params.outputHeight,
                                params.outputRotate,
                                params.outputScale);
                    }

                    // Ownership of the open camera passes to the callback here: its stopPreview
                    // releases the camera. That is why the catch below stops releasing once
                    // m_PreviewCallback is set.
                    m_PreviewCallback =
                            new Camera1PreviewCallback(m_VideoCaptureSource, bBackCamera,
                                cameraInfo.orientation, camera, nCaptureFormat);
                    m_PreviewCallback.setRequestedCaptureFrameRate(params.framesPerSecond);
                    m_PreviewCallback.setRequestedDeliverFrameRate(params.framesPerSecond);
                    m_PreviewCallback.startPreview();
                    // Only the first usable camera is kept.
                    break;
                }
            }
            // This throw happens when no camera had the facing, every matching one failed to open,
            // or none had a usable size. The catch below rewraps it as "Failed to open camera".
            if(m_PreviewCallback == null)
                throw new VideoCaptureException("No usable camera of type " + cameraType);
        }
        catch(Throwable e)
        {
            // Releases only a camera this method still holds; a camera already handed to a
            // callback is left to that callback.
            if(camera != null && m_PreviewCallback == null)
                camera.release();
            mLog.logE("startCamera", "Failed to open camera", e);
            throw new VideoCaptureException("Failed to open camera", e);
        }
    }

    /**
     * Stops the video camera capturing.
     */
    @Override
    public void stopCamera()
    {
        if(m_PreviewCallback != null)
        {
            // The callback's stopPreview stops and releases the camera. Clearing the field makes
            // isCameraStarted false and lets a later startCamera create a new callback.
            m_PreviewCallback.stopPreview();
            m_PreviewCallback = null;
        }
    }

    /**
     * Is the camera started?
     * @return a value indicating if camera is started or not.
     */
    @Override
    public boolean isCameraStarted()
    {
        return (m_PreviewCallback != null);
    }

    /**
     * Selects the desired preview options.
     * @param parameters camera parameters.
     */
    private void adjustCameraParameters(Camera.Parameters parameters)
    {
        // NV21 is set before the size and rate are chosen, and setParameters in startCamera
        // applies all three together.
        parameters.setPreviewFormat(ImageFormat.NV21);

        ImageSize size = getBestPreviewSize(parameters);
        // A 0x0 result, as with no supported size list, keeps the camera's current preview size.
        if (!size.IsEmpty())
            parameters.setPreviewSize(size.width, size.height);

        List<Integer> fpsRange = getBestPreviewFpsRange(parameters);
        // Fewer than two entries means no supported range contains the target rate, so the current
        // range is kept; the log then prints ? for each missing end.
        if(fpsRange.size() >= 2)
            parameters.setPreviewFpsRange(fpsRange.get(0), fpsRange.get(1));

        mLog.logW("adjustCameraParameters", "NV21 {0}x{1} [{2} to {3} fps]",
                size.width, size.height,
                (fpsRange.size() >= 1) ? fpsRange.get(0) : "?",
                (fpsRange.size() >= 2) ? fpsRange.get(1) : "?");
    }

    /**
     * Mutable width and height pair, where 0x0 stands for no size found.
     */
    class ImageSize
    {
        public int width;
        public int height;

        public ImageSize(int w, int h)
        {
            width = w;
            height = h;
        }

        public void Reset()
        {
            width = 0;
            height = 0;
        }

        public boolean IsEmpty()
        {
            return ((width == 0) && (height == 0));
        }
    }

    /**
     * Finds the preview size closest to the specified size, while not exceeding it.
     * If there isn't a preview size less than the specified preview size, picks a
     * size larger than the specified size.
     * @param parameters camera parameters.
     */
    private ImageSize getBestPreviewSize(Camera.Parameters parameters)
    {
        ImageSize bestSize = new ImageSize(0, 0);

        List<Camera.Size> cameraSizes = parameters.getSupportedPreviewSizes();
        if(cameraSizes != null)
        {
            VideoCaptureController.Params params = getParams();

            // The first pass keeps the largest size within inputWidth by inputHeight, but a
            // candidate replaces the best only if it is at least as large in both dimensions. With
            // a 640x480 target and sizes 1280x720, 640x480 and 320x240, the result is 640x480. If
            // 640x360 comes before 480x480, 640x360 stays, because 480 is narrower.
            for(Camera.Size cameraSize : cameraSizes)
            {
                if((cameraSize.width <= params.inputWidth) &&
                    (cameraSize.height <= params.inputHeight))
                {
                    if((cameraSize.width >= bestSize.width) &&
                        (cameraSize.height >= bestSize.height))
                    {
                        bestSize.width = cameraSize.width;
                        bestSize.height = cameraSize.height;
                    }
                }
            }

            // When nothing fits, the second pass takes the first size at least as large as the
            // target in both dimensions, then moves to any later one no larger in both. With a
            // 200x150 target and sizes 1280x720 then 640x480, it ends on 640x480. If neither pass
            // finds a size, 0x0 is returned.
            if((bestSize.width == 0) || (bestSize.height == 0))
            {
                for(Camera.Size cameraSize : cameraSizes)
                {
                    if((cameraSize.width >= params.inputWidth) &&
                        (cameraSize.height >= params.inputHeight))
                    {
                        if ((bestSize.width == 0) || (bestSize.height == 0))
                        {
                            bestSize.width = cameraSize.width;
                            bestSize.height = cameraSize.height;
                        }
                        else // In case there are several larger preview sizes, always
                        {    // select the smaller one (that'll means less processing).
                            if ((cameraSize.width <= bestSize.width) &&
                               (cameraSize.height <= bestSize.height))

                            {
                                bestSize.width = cameraSize.width;
                                bestSize.height = cameraSize.height;
                            }
                        }
                    }
                }
            }
        }

        return bestSize;
    }

    /**
     * Finds the preview frame rates closest to the output frame rate.
     * @param parameters
     * @return best preview frame rate for capturing.
     */
    private List<Integer> getBestPreviewFpsRange(Camera.Parameters parameters)
    {
        List<Integer> result = new ArrayList<Integer>();

        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        if(fpsRanges != null)
        {
            // Camera1 reports fps ranges scaled by 1000, so 15 fps becomes 15000, which matches a
            // range such as [7500, 30000].
            int nTargetFPS = (getParams().framesPerSecond * 1000);
            // The first range containing the target wins, not the narrowest one. The result holds
            // either two elements or none.
            for(int[] fpsRange : fpsRanges)
            {
                if((fpsRange[0] <= nTargetFPS) && (fpsRange[1] >= nTargetFPS))
                {
                    result.add(fpsRange[0]);
                    result.add(fpsRange[1]);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Logs the camera parameters.
     * @param parameters camera parameters.
     */
    private void logCameraParameters(Camera.Parameters parameters)
    {
        mLog.logW("logCameraParameters", "Supported Formats:");
        List<Integer> formats = parameters.getSupportedPreviewFormats();
        for(Integer format : formats)
            mLog.logW("logCameraParameters", getImageFormatString(format));

        mLog.logW("logCameraParameters", "Supported frame sizes:");
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if(sizes != null)
        {
            for(Camera.Size size : sizes)
                mLog.logW("logCameraParameters", "{0}x{1}", size.width, size.height);
        }
        else
            mLog.logW("logCameraParameters", "?x?");

        mLog.logW("logCameraParameters", "Supported frame rates:");
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        if(fpsRanges != null)
        {
            for(int[] fpsRange : fpsRanges)
                mLog.logW("logCameraParameters", "[{0} to {1} fps]", fpsRange[0], fpsRange[1]);
        }
        else
            mLog.logW("logCameraParameters", "[? to ? fps]");

        Camera.Size size = parameters.getPreviewSize();
        if(size != null)
            mLog.logW("logCameraParameters", "Selected frame size: {0}x{1}", size.width, size.height);
        else
            mLog.logW("logCameraParameters", "Selected frame size: ?x?");
        int[] fpsRange = new int[2];
        // getPreviewFpsRange fills the two-element array with the current minimum and maximum,
        // scaled by 1000.
        parameters.getPreviewFpsRange(fpsRange);
        mLog.logW("logCameraParameters", "Selected frame rate: [{0} to {1}]", fpsRange[0], fpsRange[1]);
    }

}

/*
 * Opens and closes a camera for a video capture source on a background thread, and reports each
 * result to a completion handler on the main thread. The constructor reads the resolution override
 * properties and starts the capture and preview handler threads. useVideoCamera queues
 * openVideoCamera on the capture thread. That method stops any running camera, sets the local
 * layer's mirroring and rotation, and calls startCamera, keeping the special-resolution reference
 * count balanced. Subclasses supply real behavior by overriding isCameraStarted, startCamera,
 * stopCamera and hasVideoCamera; the base versions report no camera and only check their
 * arguments. destroy closes the camera through the same queue and stops the threads once that
 * close is reported.
 */
package com.jaltatia.clientservices.media.capture;

import android.graphics.ImageFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.Utils;
import com.jaltatia.clientservices.media.gui.NativeObject;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

import java.util.concurrent.Semaphore;

/**
 * Base class for camera-based video capture.  Subclasses override the camera start/stop
 * operations for a specific camera API.
 */
class CameraCapturer extends NativeObject implements ICameraCapturer {

    /** The logger instance. */
    private final static Logger mLog = Logger.getInstance(CameraCapturer.class);

    /**
     * Exposed through getVideoSource and given the local video sink. destroy sets it to null, so
     * the methods that use it check for null first.
     */
    protected VideoCaptureSource m_VideoCaptureSource = new VideoCaptureSource();
    protected Semaphore m_CameraOpenCloseLock = new Semaphore(1);

    private VideoCaptureController.Params m_VideoCaptureParams;
    /**
     * Shared by every queued request: each useVideoCamera call replaces it, and the success or
     * error runnables read it only when they run. A result from an earlier request that is still
     * queued therefore goes to whichever handler was set last.
     */
    private VideoCaptureCompletionHandler m_VideoCaptureCompletionHandler = null;
    /**
     * Bound to the main looper, so completion callbacks always run on the main thread, whichever
     * thread reported the result.
     */
    private Handler m_MainHandler = new Handler(Looper.getMainLooper());

    private HandlerThread m_CaptureThread = null;   // Thread for camera operations
    private HandlerThread m_PreviewThread = null;   // Thread for handling camera frames

    protected VideoCamera m_LastVideoCameraType = null;
    protected CameraPreviewCallback m_PreviewCallback = null;
    protected VideoLayerLocal m_VideoLayerLocal = null;

    protected Handler m_CaptureHandler = null;  // Handler to send work to capture thread
    protected Handler m_PreviewHandler = null;  // Handler to send work to preview thread

    /**
     * Resolution permissions read once in the constructor. Each is true only when its system
     * property is exactly "1".
     */
    protected boolean m_bAllow1080p = false;
    protected boolean m_bAllow720p = false;
    protected boolean m_bAllow540p = false;
    protected boolean m_bAllow480p = false;

    CameraCapturer() {

        mLog.logI("CameraCapturer", "Build.MODEL={0}", Build.MODEL);
        mLog.logI("CameraCapturer", "Build.PRODUCT={0}", Build.PRODUCT);
        // Resolution overrides read from system properties
        String strAllow1080p = Utils.getSystemProperty("jaltatia.video.allow1080p");
        String strAllow720p  = Utils.getSystemProperty("jaltatia.video.allow720p");
        String strAllow540p  = Utils.getSystemProperty("jaltatia.video.allow540p");
        String strAllow480p  = Utils.getSystemProperty("jaltatia.video.allow480p");

        // Any value other than "1", including an empty one, leaves the flag false.
        m_bAllow1080p = strAllow1080p.equals("1");
        m_bAllow720p  = strAllow720p.equals("1");
        m_bAllow540p  = strAllow540p.equals("1");
        m_bAllow480p  = strAllow480p.equals("1");

        // The threads must exist before useVideoCamera is called; otherwise m_CaptureHandler is
        // null and the request fails at once.
        startBackgroundThreads();
    }

    /**
     * Disposes of this object.
     * Failure to destroy the instance will result in resource leaks.
     */
    @Override
    public void destroy() {

        mLog.logI("destroy", "");
        // Closing goes through the same capture-thread queue as opening, so it runs after any open
        // that is already pending. The threads are stopped only when the close result comes back
        // on the main thread, which happens on both success and error.
        useVideoCamera(null, new VideoCaptureCompletionHandler() {

            @Override
            public void onSuccess() {

                stopBackgroundThreads();
            }

            @Override
            public void onError(VideoCaptureException e) {

                stopBackgroundThreads();
                mLog.logE("destroy", ": useVideoCamera with camera type = null failed.", e);
            }
        });
        if (null != m_VideoLayerLocal) {

            m_VideoLayerLocal = null;
        }
        // This runs right away on the calling thread, before the queued close has run.
        if (null != m_VideoCaptureSource) {

            m_VideoCaptureSource.destroy();
            m_VideoCaptureSource = null;
        }
        super.destroy();
    }

    private void startBackgroundThreads() {

        // The null checks make repeated calls harmless: each thread and its Handler are created
        // only once.
        if (null == m_CaptureThread) {

            m_CaptureThread = new HandlerThread("CameraCapture", 0);
            m_CaptureThread.start();
            m_CaptureHandler = new Handler(m_CaptureThread.getLooper());
        }
        if (null == m_PreviewThread) {

            m_PreviewThread = new HandlerThread("CameraPreview", 0);
            m_PreviewThread.start();
            m_PreviewHandler = new Handler(m_PreviewThread.getLooper());
        }
    }

    private void stopBackgroundThreads() {

        // Let the threads finish their pending messages, then wait for them to exit.
        if (null != m_CaptureThread) {

            // Both threads are asked to quit before either is joined, so they drain their queues
            // in parallel. quitSafely still delivers messages already due, but drops any posted
            // for later.
            m_CaptureThread.quitSafely();
        }
        if (null != m_PreviewThread) {

            m_PreviewThread.quitSafely();
        }
        try {
            if (null != m_CaptureThread) {

                // Blocks the caller until the thread exits. The handler fields are cleared only
                // after a successful join; if the join is interrupted, they keep pointing at a
                // thread that is quitting.
                m_CaptureThread.join();
                m_CaptureThread = null;
                m_CaptureHandler = null;
            }
        }
        catch (InterruptedException e) {
            mLog.logE("stopBackgroundThreads", "Failed to stop capture thread", e);
        }
        try {
            if (null != m_PreviewThread) {

                m_PreviewThread.join();
                m_PreviewThread = null;
                m_PreviewHandler = null;
            }
        } catch (InterruptedException e) {
            mLog.logE("stopBackgroundThreads", "Failed to stop preview thread", e);
        }
    }
    /**
     * Turns on workarounds for quirks in the Vantage library.
     */
    public void setUsingVantageLibrary() {

        // Sets process-wide state in SpecialResolutionFileManager, not state on this instance.
        SpecialResolutionFileManager.setUsingVantageLibrary();
    }

    /**
     * Gets the video source.
     *
     * @return The video source.
     */
    @Override
    public VideoSource getVideoSource() {

        return m_VideoCaptureSource;
    }

    /**
     * Fills the capture frame edges with a rendering of the center of the image.
     */
    @Override
    public void setBlurBars(boolean blurBars)
    {
        // Silently ignored after destroy, because the source is null by then.
        if (null != m_VideoCaptureSource) {

            m_VideoCaptureSource.setBlurBars(blurBars);
        }
    }

    /**
     * Passes in the layer that will display the local video to the video source.
     *
     * @param localVideoLayer The layer in which to display the local video, or null to clear.
     */
    @Override
    public void setLocalVideoLayer(VideoLayerLocal localVideoLayer) {

        // Kept so that openVideoCamera can set mirroring and rotation on the layer when the camera
        // changes.
        m_VideoLayerLocal = localVideoLayer;
        if (null != m_VideoCaptureSource) {

            m_VideoCaptureSource.setLocalVideoSink(localVideoLayer);
        }
    }

    /**
     * Sets the params object that controls the capture behavior.  May be null.
     *
     * @param params The params to be stored by the capturer.
     */
    @Override
    public void setParams(VideoCaptureController.Params params) {

        mLog.logI("setParams", "{0}", params);
        m_VideoCaptureParams = params;
    }

    /**
     * Gets the params object that controls the capture behavior.
     *
     * @return The params object last set, or null.
     */
    @Override
    public VideoCaptureController.Params getParams() {

        return m_VideoCaptureParams;
    }

    /**
     * Gets the requested camera capture frame rate.
     *
     * @return The requested capture frame rate, or 0 if there is no preview.
     */
    @Override
    public int getRequestedCaptureFrameRate() {

        // With no active preview callback this returns 0, not the monitor's default requested rate
        // of 30.
        int nResult = 0;

        if (null != m_PreviewCallback) {

            nResult = m_PreviewCallback.getRequestedCaptureFrameRate();
        }

        return nResult;
    }

    /**
     * Gets the requested deliver frame rate.
     *
     * @return The requested deliver frame rate, or 0 if there is no preview.
     */
    @Override
    public int getRequestedDeliverFrameRate() {

        int nResult = 0;

        if (null != m_PreviewCallback) {

            nResult = m_PreviewCallback.getRequestedDeliverFrameRate();
        }

        return nResult;
    }

    /**
     * Gets the measured capture frame rate.
     *
     * @return The measured capture frame rate, or 0 if there is no preview.
     */
    @Override
    public int getMeasuredCaptureFrameRate() {

        int nResult = 0;

        if (null != m_PreviewCallback) {

            nResult = m_PreviewCallback.getMeasuredCaptureFrameRate();
        }

        return nResult;
    }

    /**
     * Gets the measured deliver frame rate.
     *
     * @return The measured deliver frame rate, or 0 if there is no preview.
     */
    @Override
    public int getMeasuredDeliverFrameRate() {

        int nResult = 0;

        if (null != m_PreviewCallback) {

            nResult = m_PreviewCallback.getMeasuredDeliverFrameRate();
        }

        return nResult;
    }

    @Override
    public boolean hasVideoCamera(VideoCamera cameraType) throws VideoCaptureException {

        // A null camera type is rejected. Any non-null type returns false here, because this base
        // class has no camera.
        if (null == cameraType) {

            mLog.logE("hasApiCamera", "Does not support unspecified camera type");
            throw new VideoCaptureException("Does not support unspecified camera type");
        }

        // The base class reports no camera; subclasses override this.
        return false;
    }

    /**
     * Passing null as the camera type closes the current camera without opening another; destroy
     * depends on this.
     */
    @Override
    public void useVideoCamera(VideoCamera cameraType, VideoCaptureCompletionHandler callback) {

        mLog.logI("useVideoCamera", "");
        m_VideoCaptureCompletionHandler = callback;
        // After stopBackgroundThreads the handler is null, so later requests fail at once through
        // reportError instead of being queued.
        if (null != m_CaptureHandler) {
            // Post a Runnable callback to be run on capture thread
            m_CaptureHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the capture thread. A VideoCaptureException from it is wrapped
                        // and reported as an error, and success is reported only if it returns
                        // normally.
                        openVideoCamera(cameraType);
                        reportSuccess();
                    } catch (VideoCaptureException e) {
                        mLog.logE("useVideoCamera", "Failed to open camera.", e);
                        reportError(new VideoCaptureException("Failed to open camera", e));
                    }
                }
            });
        }
        else {
            reportError(new VideoCaptureException("Failed to open camera"));
        }
    }

    private void openVideoCamera(VideoCamera cameraType) throws VideoCaptureException {

        mLog.logW("openVideoCamera", String.valueOf(cameraType));
        // The running camera is always stopped first, even when the same type is requested again.
        // Each stop gives up the reference taken when that camera was started.
        if (isCameraStarted()) {

            stopCamera();
            SpecialResolutionFileManager.decrementRefCount();
        }
        // When the type is null, only the stop above happens and the method returns normally.
        // useVideoCamera then reports that as success.
        if (null != cameraType) {

            try {
                // Taken before the camera starts, and given back in the catch block if any step
                // fails. After a successful start exactly one reference stays held, until the next
                // stop.
                SpecialResolutionFileManager.incrementRefCount();
                if (null != m_VideoLayerLocal) {
                    // setRotated is called only when switching between two different known
                    // cameras, not on the first open.
                    if ((null != m_LastVideoCameraType) && m_LastVideoCameraType != cameraType) {
                        m_VideoLayerLocal.setRotated();
                    }
                    // Mirroring is turned on for every camera whose facing value differs from the
                    // back camera's ordinal. Example: the back camera is not mirrored, and any
                    // other camera is.
                    m_VideoLayerLocal.setMirrored(VideoCamera.Back.ordinal() != cameraType.facing);
                }
                startCamera(cameraType);
                // Recorded only after startCamera succeeds, so a failed switch leaves the previous
                // type as the reference for the next rotation check.
                m_LastVideoCameraType = cameraType;
            }
            catch (Throwable e) {

                SpecialResolutionFileManager.decrementRefCount();
                mLog.logE("openVideoCamera", "Failed to open camera", e);
                throw new VideoCaptureException("Failed to open camera", e);
            }
        }
    }

    /**
     * The base class never reports a running camera, so openVideoCamera never calls stopCamera
     * unless a subclass overrides this.
     */
    public boolean isCameraStarted() { return false; }

    /**
     * The base version only enforces the preconditions: the type must be non-null and no camera
     * may be running.
     */
    public void startCamera(VideoCamera cameraType) throws VideoCaptureException {
        if(null == cameraType) {
            mLog.logE("startCamera", "Can not start unspecified camera type");
            throw new VideoCaptureException("Can not start unspecified camera type");
        }
        if(isCameraStarted()) {
            mLog.logE("startCamera", "Can not start camera - already running");
            throw new VideoCaptureException("Can not start camera - already running");
        }
    }

    /**
     * Throws when no camera is running. openVideoCamera calls it only after isCameraStarted has
     * returned true.
     */
    public void stopCamera() throws VideoCaptureException {
        if(!isCameraStarted()) {
            mLog.logE("stopCamera", "Can not stop camera - not running");
            throw new VideoCaptureException("Can not stop camera - not running");
        }
    }

    /**
     * Gives a readable name for a format code in log output.
     */
    String getImageFormatString(int format) {

        switch (format) {

            case ImageFormat.UNKNOWN:            return "UNKNOWN";
            case ImageFormat.RGB_565:            return "RGB_565";
            case ImageFormat.YV12:               return "YV12";
            case ImageFormat.Y8:                 return "Y8";
            case ImageFormat.NV16:               return "NV16";
            case ImageFormat.NV21:               return "NV21";
            case ImageFormat.YUY2:               return "YUY2";
            case ImageFormat.YUV_420_888:        return "YUV_420_888";
            case ImageFormat.YUV_422_888:        return "YUV_422_888";
            case ImageFormat.YUV_444_888:        return "YUV_444_888";
            case ImageFormat.FLEX_RGB_888:       return "FLEX_RGB_888";
            case ImageFormat.FLEX_RGBA_8888:     return "FLEX_RGBA_8888";
            case ImageFormat.RAW_SENSOR:         return "RAW_SENSOR";
            case ImageFormat.RAW10:              return "RAW10";
            case ImageFormat.RAW12:              return "RAW12";
            case ImageFormat.RAW_PRIVATE:        return "RAW_PRIVATE";
            case ImageFormat.JPEG:               return "JPEG";
            case ImageFormat.DEPTH_JPEG:         return "DEPTH_JPEG";
            case ImageFormat.HEIC:               return "HEIC";
            case ImageFormat.DEPTH16:            return "DEPTH16";
            case ImageFormat.DEPTH_POINT_CLOUD:  return "DEPTH_POINT_CLOUD";
            case ImageFormat.PRIVATE:            return "PRIVATE";
            case 842094158:                      return "NV12";
            // For example, 4660 gives "0x1234". A negative code prints as its unsigned 32-bit
            // form, so -1 gives "0xffffffff".
            default:                             return "0x" + Integer.toHexString(format);
        }
    }

    void reportError(final VideoCaptureException e) {

        // Nothing is posted when no completion handler is set, so such errors are dropped without
        // being logged here.
        if (null != m_MainHandler) {
            if (null != m_VideoCaptureCompletionHandler) {
                m_MainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Checked again inside the runnable because the field may have been
                            // replaced between the post and the run.
                            if (null != m_VideoCaptureCompletionHandler) {
                                m_VideoCaptureCompletionHandler.onError(e);
                            }
                        } catch(Throwable ex) {
                            mLog.logE("reportError", "Exception notifiying application: " + e, ex);
                        }
                    }
                });
            }
        }
    }

    void reportSuccess() {
        if (null != m_MainHandler) {
            if (null != m_VideoCaptureCompletionHandler) {
                m_MainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (null != m_VideoCaptureCompletionHandler) {
                                m_VideoCaptureCompletionHandler.onSuccess();
                            }
                        } catch (Throwable ex) {
                            mLog.logE("reportSuccess", "Exception notifiying application", ex);
                        }
                    }
                });
            }
        }
    }
}

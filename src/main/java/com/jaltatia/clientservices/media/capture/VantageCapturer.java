/*
 * Drives a native capture library through JNI on top of the CameraCapturer base. The constructor
 * marks the library as in use, reads resolution allowances from system properties, creates and
 * initializes the native object, and hands it the inherited video capture source. startCamera and
 * stopCamera first run the base class version, then call native code. They change the started flag
 * only when the native call returns zero; a nonzero code is logged and thrown as
 * VideoCaptureException. Frame-rate queries are answered directly by native methods.
 */
package com.jaltatia.clientservices.media.capture;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.Utils;

/**
 * The VantageCapturer class contains a JNI wrapper around the Vantage video capture library.
 */
public class VantageCapturer extends CameraCapturer {
    private static final Logger mLog = Logger.getInstance(VantageCapturer.class);

    private static final int NATIVE_SUCCESS = 0;    // Success code returned by the native calls

    private boolean m_bStarted = false;

    VantageCapturer() throws Exception {
        mLog.logI("VantageCapturer", "Using VantageCapturer");

        // This is called before any property or native work, so the flag is already set if native
        // initialization later throws.
        setUsingVantageLibrary();

        String str540P = Utils.getSystemProperty("jaltatia.video.allow540p");
        String str480P = Utils.getSystemProperty("jaltatia.video.allow480p");
        // These inherited allowance flags are true only for a property value of exactly "1". Any
        // other value, such as "true", leaves that resolution disallowed.
        m_bAllow720p = Utils.getSystemProperty("jaltatia.video.allow720p").equals("1");
        m_bAllow540p = str540P.equals("1");
        m_bAllow480p = str480P.equals("1");

        // Create native resources
        createNativeObject();

        // Initialize the native video capture manager and camera
        if (!nativeInitialize()) {
            // Throwing makes construction fail, so callers never hold an instance whose native
            // side was not initialized. The native object has already been created at this point.
            throw new Exception("Failed to initialize vantage capturer");
        }

        // Hand the video capture source to the native side
        nativeSetVideoCaptureSource(m_VideoCaptureSource);
    }

    public void destroy() {
        mLog.logI("destroy", "");

        // Destroy super.
        super.destroy();
    }

    public boolean hasVideoCamera(VideoCamera cameraType) throws VideoCaptureException {
        // Every other camera type reports false.
        return (VideoCamera.Front == cameraType);   // Only the front camera is available
    }

    public boolean isCameraStarted() {
        return m_bStarted;
    }

    public void startCamera(VideoCamera cameraType) throws VideoCaptureException {
        super.startCamera(cameraType);

        // Set video capture parameters
        VideoCaptureController.Params params = getParams();
        // Parameters are sent before the native start so capture begins with them. For example,
        // p540_30_native sends 30, 960, 540, 960, 540, false, false.
        nativeSetVideoParams(params.framesPerSecond, params.inputWidth, params.inputHeight,
                params.outputWidth, params.outputHeight, params.outputRotate, params.outputScale);

        // Start video capture
        int retval = nativeStartCamera();
        if (retval != NATIVE_SUCCESS) {
            mLog.logE("startCamera", "Failed to start camera");
            throw new VideoCaptureException("Failed to start camera");
        }

        mLog.logI("startCamera", "Camera started");

        // The flag is set only after the native start succeeds. If the base start ran but the
        // native start failed, isCameraStarted still reports false.
        m_bStarted = true;
    }

    public void stopCamera() throws VideoCaptureException {
        super.stopCamera();

        // Stop video capture
        int retval = nativeStopCamera();
        if (retval != NATIVE_SUCCESS) {
            mLog.logE("stopCamera", "Failed to stop camera");
            throw new VideoCaptureException("Failed to stop camera");
        }

        mLog.logI("stopCamera", "Camera stopped");

        // If the native stop fails, the base stop has already run but the flag stays true.
        m_bStarted = false;
    }

    @Override
    public native int getRequestedCaptureFrameRate();

    @Override
    public native int getRequestedDeliverFrameRate();

    @Override
    public native int getMeasuredCaptureFrameRate();

    @Override
    public native int getMeasuredDeliverFrameRate();

    private native void createNativeObject();

    private native boolean nativeInitialize();

    private native void nativeSetVideoCaptureSource(VideoCaptureSource avSource);

    private native int nativeStartCamera();

    private native int nativeStopCamera();

    private native void nativeSetVideoParams(int frameRate, int CaptureWidth, int CaptureHeight,
                                             int OutputWidth, int OutputHeight, boolean fOutputRotate, boolean fOutputScale);

    private static native void initIDs();
}

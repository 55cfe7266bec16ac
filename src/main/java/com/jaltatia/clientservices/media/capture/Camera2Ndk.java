/*
 * Delegates camera capture to native code through JNI and keeps only a started flag on the Java
 * side. The constructor creates and initializes the native object, and construction fails if
 * initialization fails. startCamera and stopCamera attach or detach the capture source on the
 * native side around the base-class call, then run the native start or stop. setParams forwards
 * parameters to native code, and the frame rate getters are answered natively.
 */
package com.jaltatia.clientservices.media.capture;

import com.jaltatia.clientservices.media.Logger;

/**
 * A class representing Android camera capturer implementation with Android NDK native Mobile API package.
 */
class Camera2Ndk extends CameraCapturer
{
    private static final Logger mLog = Logger.getInstance(Camera2Ndk.class);
    private static final int    NATIVE_SUCCESS = 0;

    /**
     * Constructs a Camera2Ndk object and initializes the capturer
     */
    @SuppressWarnings("this-escape")
    Camera2Ndk() throws Exception
    {
        mLog.logI("Camera2Ndk", "Using Camera2Ndk");
        createNativeObject();
        // Construction fails with a plain Exception, not a VideoCaptureException, when native
        // initialization reports false.
        if (!nativeInitialize())
        {
            throw new Exception("Failed to initialize NDK capturer");
        }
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
        // Cameras are identified to native code by enum ordinal, so reordering the VideoCamera
        // constants changes which camera each value selects. A null selector is reported as absent
        // without calling native code.
        return (null != cameraSelector) && nativeHasCamera(cameraSelector.ordinal());
    }

    @Override
    public void startCamera(VideoCamera cameraType) throws VideoCaptureException
    {
        nativeSetVideoCaptureSource(m_VideoCaptureSource);
        super.startCamera(cameraType);

        // Any nonzero native result counts as failure; m_bStarted then stays false.
        if (NATIVE_SUCCESS != nativeStartCamera(cameraType.ordinal()) )
        {
            mLog.logE("startCamera", "Failed to start camera");
            throw new VideoCaptureException("Failed to start camera");
        }

        mLog.logI("startCamera", "Camera started");
        m_bStarted = true;
    }

    @Override
    public void stopCamera() throws VideoCaptureException
    {
        // The source is detached before the native stop; if the stop then fails, an exception is
        // thrown and m_bStarted stays true.
        nativeSetVideoCaptureSource(null);
        super.stopCamera();

        if (NATIVE_SUCCESS != nativeStopCamera())
        {
            mLog.logE("stopCamera", "Failed to stop camera");
            throw new VideoCaptureException("Failed to stop camera");
        }

        mLog.logI("stopCamera", "Camera stopped");
        m_bStarted = false;
    }

    @Override
    public boolean isCameraStarted()
    {
        return m_bStarted;
    }

    @Override
    public void setParams(VideoCaptureController.Params params)
    {
        super.setParams(params);

        // Once the base class has stored params, the same values go to native code in this
        // argument order.
        nativeSetVideoParams(
            params.framesPerSecond,
            params.inputWidth,
            params.inputHeight,
            params.outputWidth,
            params.outputHeight,
            params.outputRotate,
            params.outputScale
        );
    }

    private static native void  initIDs();
    private        native void  createNativeObject();
    private        native boolean nativeInitialize();
    private        native boolean nativeHasCamera(int nCamera);
    private        native void  nativeSetVideoCaptureSource(VideoCaptureSource pVideoSource);
    private        native int   nativeStartCamera(int nCamera);
    private        native void  nativeSetVideoParams(int framesPerSecond, int inputWidth, int inputHeight, int outputWidth, int outputHeight, boolean outputRotate, boolean outputScale);
    private        native int   nativeStopCamera();

    @Override public native int getRequestedCaptureFrameRate();
    @Override public native int getMeasuredCaptureFrameRate();
    @Override public native int getRequestedDeliverFrameRate();
    @Override public native int getMeasuredDeliverFrameRate();

    /**
     * Changes only after a successful native start or stop.
     */
    private boolean m_bStarted = false;
}

/*
 * Feeds preview frames from an opened Android camera into a VideoCaptureSource and owns that
 * camera until stopPreview releases it. startPreview points the camera at an offscreen
 * SurfaceTexture and registers this object for buffered frame callbacks. Each onPreviewFrame
 * passes the buffer on with a capture time, re-queues it and updates the frame-rate counts. The
 * methods that touch the camera synchronize on this object, so stopPreview cannot release the
 * camera in the middle of a frame.
 */
package com.jaltatia.clientservices.media.capture;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;

import com.jaltatia.clientservices.media.Logger;

import java.io.IOException;

/**
 * Handles camera preview and callbacks.
 */
class Camera1PreviewCallback
        extends CameraPreviewCallback
        implements Camera.PreviewCallback
{
    private static final Logger mLog = Logger.getInstance(Camera1PreviewCallback.class);

    /**
     * Offscreen preview target: Camera1 needs a preview texture or surface before startPreview,
     * and this one is never shown.
     */
    private SurfaceTexture m_texture = new SurfaceTexture(0);
    private Camera m_camera;
    private int m_nCaptureFormat;

    Camera1PreviewCallback(VideoCaptureSource videoSource, boolean bBackCamera, int nSensorOrientation, Camera camera, int nCaptureFormat)
    {
        super(videoSource, bBackCamera, nSensorOrientation);
        m_camera = camera;
        m_nCaptureFormat = nCaptureFormat;
    }

    @Override
    public void startPreview() throws IOException
    {
        super.startPreview();
        synchronized (this)
        {
            if(m_camera != null)
            {
                m_camera.setPreviewTexture(m_texture);
                m_camera.setPreviewCallbackWithBuffer(this);
                m_camera.startPreview();
            }
        }
    }

    @Override
    public void stopPreview()
    {
        super.stopPreview();
        synchronized (this)
        {
            if(m_camera != null)
            {
                m_camera.stopPreview();
                m_camera.release();
                // Clearing the field makes later frames, and any repeated stopPreview, skip the
                // camera.
                m_camera = null;
                m_texture.release();
            }
        }
    }

    @Override
    public synchronized void onPreviewFrame(byte[] buffer, Camera camera)
    {
        // A frame counts as captured even with no source; it counts as delivered only when it is
        // passed on.
        m_FrameRateMonitor.incCaptureFrameCount();

        try
        {
            // Capture time taken from SystemClock.elapsedRealtime().
            long captureTimeMs = SystemClock.elapsedRealtime();

            if(m_VideoCaptureSource != null)
            {
                m_FrameRateMonitor.incDeliverFrameCount();
                m_VideoCaptureSource.handleVideoFrameBuffer(m_nCaptureFormat, buffer, captureTimeMs);
            }

            // Returning the buffer keeps frames coming; once the queue is empty, callbacks stop.
            if(m_camera != null)
                m_camera.addCallbackBuffer(buffer);
        }
        catch(Throwable e)
        {
            // Errors are logged and swallowed, so the frame-rate update below still runs.
            mLog.logE("onPreviewFrame", "Failed to preview frame from camera", e);
        }

        m_FrameRateMonitor.updateFramerate();
    }
}

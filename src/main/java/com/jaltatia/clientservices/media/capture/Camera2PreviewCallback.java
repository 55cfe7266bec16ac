/*
 * Receives each image from the camera2 ImageReader and counts it toward the capture and delivery
 * frame rates. It passes the three YUV planes, with their strides and the image timestamp, to the
 * capture source.
 */
package com.jaltatia.clientservices.media.capture;

import android.media.Image;
import android.media.ImageReader;

import com.jaltatia.clientservices.media.Logger;

/**
 * A helper class for Android camera2 preview frames forwarding
 */
class Camera2PreviewCallback extends CameraPreviewCallback  implements ImageReader.OnImageAvailableListener
{
    private static final Logger mLog = Logger.getInstance(Camera2PreviewCallback.class);

    Camera2PreviewCallback(VideoCaptureSource videoSource, boolean bBackCamera, int nSensorOrientation)
    {
        super(videoSource, bBackCamera, nSensorOrientation);
    }

    @Override
    public synchronized void onImageAvailable(ImageReader reader)
    {
        // Counted on every callback, even when no image is acquired, while delivery is counted
        // only for frames handed to the source.
        m_FrameRateMonitor.incCaptureFrameCount();
        
        if (null != reader)
        {
            // acquireLatestImage discards older queued images, so when handling lags only the
            // newest frame is delivered.
            Image img = reader.acquireLatestImage();

            if (null != img)
            {
                Image.Plane[] planes = img.getPlanes();
                // Frames with fewer than three planes, or with no source set, are dropped but
                // still closed.
                if ((null != planes) && (planes.length > 2) && (null != m_VideoCaptureSource))
                {
                    Image.Plane yPlane = planes[0];
                    Image.Plane uPlane = planes[1];
                    Image.Plane vPlane = planes[2];

                    m_FrameRateMonitor.incDeliverFrameCount();
                    // The plane buffers stay valid only until img.close() below, so the source
                    // must use or copy them within this call.
                    m_VideoCaptureSource.handleVideoFramePlanes(-1, yPlane.getBuffer(), yPlane.getRowStride(), yPlane.getPixelStride(),
                                                                    uPlane.getBuffer(), uPlane.getRowStride(), uPlane.getPixelStride(),
                                                                    vPlane.getBuffer(), vPlane.getRowStride(), vPlane.getPixelStride(),
                                                                    img.getTimestamp());
                }

                // Closing returns the image to the reader; without it the reader's limited image
                // slots fill up and no further images can be acquired.
                img.close();
            }
        }
        m_FrameRateMonitor.updateFramerate();
    }
}

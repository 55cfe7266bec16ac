/*
 * Holds the preview state for one camera: the capture source that frames go to, whether the camera
 * faces back, its sensor orientation, and a frame rate monitor whose rates the capturer reads.
 * startPreview resets the monitor and subscribes to the shared rotation dispatcher. Each display
 * rotation is then turned into a device rotation and passed to the capture source, until
 * stopPreview unsubscribes and clears the source. A debug helper writes the three planes of one
 * frame to files.
 */
package com.jaltatia.clientservices.media.capture;

import android.media.Image;
import android.os.Environment;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base for camera preview handling: tracks frame rates and the rotation of the camera video.
 */
class CameraPreviewCallback implements RotationEventListener {

    private final static Logger mLog = Logger.getInstance(CameraPreviewCallback.class);

    /**
     * Set to null by stopPreview. onRotationChanged clears and reads it under the same object
     * lock.
     */
    protected VideoCaptureSource m_VideoCaptureSource = null;

    protected FrameRateMonitor m_FrameRateMonitor = new FrameRateMonitor("CameraPreviewCallback");

    private boolean m_bBackCamera = false; // True for a back-facing camera
    private int m_nCameraRotationDegrees = 0; // Sensor orientation reported by camera
    private boolean m_bImageSaved = false; // Set once a frame has been dumped

    CameraPreviewCallback(VideoCaptureSource videoSource, boolean bBackCamera, int sensorOrientation) {

        m_VideoCaptureSource = videoSource;
        m_bBackCamera = bBackCamera;
        m_nCameraRotationDegrees = sensorOrientation;
    }

    public boolean isBackCamera() { return m_bBackCamera; }

    public void startPreview() throws IOException {

        synchronized(this) {

            // Clears the counts and measured rates but keeps the requested rates, so a restarted
            // preview measures from zero.
            m_FrameRateMonitor.reset();
        }
        // Subscribed only after the reset. From this point rotation events can arrive on the
        // dispatcher's thread.
        RotationEventDispatcher.getSharedInstance().addListener(this);
    }

    public void stopPreview() {

        // Unsubscribes before clearing the source. A rotation event already running holds the
        // lock, so the source is cleared only after that event finishes.
        RotationEventDispatcher.getSharedInstance().removeListener(this);
        synchronized(this) {

            m_VideoCaptureSource = null;
        }
    }

    public void setRequestedCaptureFrameRate(int nReqCaptureFrameRate) {

        m_FrameRateMonitor.setRequestedCaptureFrameRate(nReqCaptureFrameRate);
    }

    public void setRequestedDeliverFrameRate(int nReqDeliverFrameRate) {

        m_FrameRateMonitor.setRequestedDeliverFrameRate(nReqDeliverFrameRate);
    }

    public synchronized int getRequestedCaptureFrameRate() {

        return m_FrameRateMonitor.getRequestedCaptureFrameRate();
    }

    public synchronized int getRequestedDeliverFrameRate() {

        return m_FrameRateMonitor.getRequestedDeliverFrameRate();
    }

    public synchronized int getMeasuredCaptureFrameRate() {

        return m_FrameRateMonitor.getMeasuredCaptureFrameRate();
    }

    public synchronized int getMeasuredDeliverFrameRate() {

        return m_FrameRateMonitor.getMeasuredDeliverFrameRate();
    }

    @Override
    synchronized public void onRotationChanged(int displayRotationEnum) {

        int deviceRotation;

        try {
            int displayRotationDegrees = RotationEventDispatcher.getRotationDegrees(displayRotationEnum);

            // Stays 0 on the two special display configurations, so the source is told there is no
            // device rotation.
            deviceRotation = 0;
            if (MediaServicesInstance.IsVantageDisplayLandscape() || MediaServicesInstance.IsVantagePlatform3()) {

                // On these Vantage configurations the video is not rotated here.
                mLog.logW("onRotationChanged", "display: {0}, camera: {1}, device(K155): {2}", displayRotationDegrees, m_nCameraRotationDegrees, deviceRotation);
            } else if (m_bBackCamera) {

                // The back camera rotates opposite to the display
                deviceRotation = (m_nCameraRotationDegrees + 360 - displayRotationDegrees) % 360;
                mLog.logW("onRotationChanged", "display: {0}, camera: {1}, device(back): {2}", displayRotationDegrees, m_nCameraRotationDegrees, deviceRotation);
            } else {

                // Front camera example: sensor 270 and display 90 give (270 + 90) % 360 = 0.
                deviceRotation = (m_nCameraRotationDegrees + displayRotationDegrees) % 360;
                mLog.logW("onRotationChanged", "display: {0}, camera: {1}, device(front): {2}", displayRotationDegrees, m_nCameraRotationDegrees, deviceRotation);
            }
            if (null != m_VideoCaptureSource) {

                m_VideoCaptureSource.setVideoDeviceRotation(deviceRotation, m_nCameraRotationDegrees);
            }
        } catch(Throwable e) {
            mLog.logE("onRotationChanged", "Failed to set rotation of camera", e);
        }
    }

    private void dumpPlane(ByteBuffer buffer, String fileName) throws FileNotFoundException, IOException {

        // Copies capacity() bytes starting at the buffer's current position, which moves the
        // position forward.
        byte[] dmp = new byte[buffer.capacity()];
        buffer.get(dmp);
        try (FileOutputStream outputStream = new FileOutputStream(fileName)) {
            outputStream.write(dmp);
        }
    }

    protected void dumpFrameOnce(Image img) {

        // The flag is set only after all three planes are written. A failure rethrows as a
        // RuntimeException and leaves the flag false, so the next frame tries again.
        if(!m_bImageSaved) {

            // Expects at least three planes, read as Y, U and V.
            Image.Plane[] planes = img.getPlanes();
            Object[] logArgs = {
                    img.getWidth(),
                    img.getHeight(),
                    planes[0].getPixelStride(),  // Y plane pixel stride
                    planes[0].getRowStride(),    // Y plane row stride
                    planes[1].getPixelStride(),  // U plane pixel stride
                    planes[1].getRowStride(),    // U plane row stride
                    planes[2].getPixelStride(),  // V plane pixel stride
                    planes[2].getRowStride()     // V plane row stride
            };
            mLog.logI("dumpFrameOnce", "Incoming resolution: {0}x{1}; (plane; pixel stride; row stride): (Y; {2}; {3}) (U; {4}; {5}) (V; {6}; {7}) ", logArgs);
            try {
                String strDumpPath = Environment.getExternalStorageDirectory().getPath() + "/dump";
                File dumpDir = new File(strDumpPath);
                // The result of mkdirs is ignored. If the directory cannot be created, the file
                // writes fail and are reported through the catch block.
                dumpDir.mkdirs();
                dumpPlane(planes[0].getBuffer(), strDumpPath + "/src_frame_yplane.bin");
                dumpPlane(planes[1].getBuffer(), strDumpPath + "/src_frame_uplane.bin");
                dumpPlane(planes[2].getBuffer(), strDumpPath + "/src_frame_vplane.bin");
            } catch(Throwable e) {
                mLog.logE("dumpFrameOnce", "Failed to dump frame", e);
                throw new RuntimeException("Failed to dump frame", e);
            }
            m_bImageSaved = true;
        }
    }
}

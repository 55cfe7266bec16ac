package com.jaltatia.clientservices.media.capture;

import android.os.SystemClock;

import com.jaltatia.clientservices.media.Logger;

/**
 * Counts frames to estimate the actual framerate
 */
class FrameRateMonitor {

    private final static Logger m_Log = Logger.getInstance(FrameRateMonitor.class);

    private long m_lCaptureFrameCount = 0; // Video Frame Capture count
    private long m_lDeliverFrameCount = 0; // Video Frame Deliver count
    /**
     * Zero means the timer has not started. The first counted frame, or the first updateFramerate
     * call, sets it.
     */
    private long m_lLastReportTime = 0;    // Start Time when frame count started

    /**
     * Requested rates are only stored, reported and logged; they never affect the measurement.
     */
    private int m_nReqCaptureFrameRate = 30; // Default 30 FPS
    private int m_nReqDeliverFrameRate = 30; // Default 30 FPS
    private int m_nActCaptureFrameRate = 0;  // Default to 0 FPS
    private int m_nActDeliverFrameRate = 0;  // Default to 0 FPS

    private String m_strContext; // For debugging

    FrameRateMonitor(String strContext) {
        m_strContext = strContext;
    }

    /**
     * The requested rates are not cleared. The timer restarts at the next counted frame.
     */
    synchronized void reset() {

        m_lCaptureFrameCount = 0; // Video Frame Capture count
        m_lDeliverFrameCount = 0; // Video Frame Deliver count
        m_lLastReportTime = 0;
        m_nActCaptureFrameRate = 0;  // Default to 0 FPS
        m_nActDeliverFrameRate = 0;  // Default to 0 FPS
    }

    synchronized void setRequestedCaptureFrameRate(int nReqCaptureFrameRate) {

        m_nReqCaptureFrameRate = nReqCaptureFrameRate;
    }

    synchronized void setRequestedDeliverFrameRate(int nReqDeliverFrameRate) {

        m_nReqDeliverFrameRate = nReqDeliverFrameRate;
    }

    synchronized void incCaptureFrameCount() {

        ++m_lCaptureFrameCount;
        // The timer starts at the first frame, so time before any frame arrives is not counted.
        if(0 == m_lLastReportTime) {

            // Start Frame rate timer
            m_lLastReportTime = SystemClock.elapsedRealtime();
        }
    }

    synchronized void incDeliverFrameCount() {

        ++m_lDeliverFrameCount;
        if(0 == m_lLastReportTime) {

            // Start Frame rate timer
            m_lLastReportTime = SystemClock.elapsedRealtime();
        }
    }

    synchronized int getRequestedCaptureFrameRate() { return m_nReqCaptureFrameRate; }

    synchronized int getRequestedDeliverFrameRate() { return m_nReqDeliverFrameRate; }

    synchronized int getMeasuredCaptureFrameRate() { return m_nActCaptureFrameRate; }

    synchronized int getMeasuredDeliverFrameRate() { return m_nActDeliverFrameRate; }

    synchronized void updateFramerate() {
        long lNow = SystemClock.elapsedRealtime();
        if(0 == m_lLastReportTime) {

            m_lLastReportTime = lNow;
        } else {

            long lElapsed = lNow - m_lLastReportTime; // Milliseconds since count started
            // Rates are recomputed only once at least 5000 ms have passed; in between, the last
            // result is kept. For example, 150 frames in 5000 ms gives 30, and 149 gives 29,
            // because integer division truncates.
            if(lElapsed >= 5000) { // Update based on millisecond clock rather than counting frames

                // Calculate Capture and Deliver frame rate independently in case they diverge
                int nActCaptureFrameRate = (int)(m_lCaptureFrameCount*1000/lElapsed);
                int nActDeliverFrameRate = (int)(m_lDeliverFrameCount*1000/lElapsed);
                // The counters restart every window, but the stored rates change and are logged
                // only when a value differs.
                m_lCaptureFrameCount = 0;
                m_lDeliverFrameCount = 0; // Restart frame rate count interval
                m_lLastReportTime = lNow;
                if(nActCaptureFrameRate != m_nActCaptureFrameRate ||
                        nActDeliverFrameRate != m_nActDeliverFrameRate) { // If anything has changed, store and log it

                    m_nActCaptureFrameRate = nActCaptureFrameRate;
                    m_nActDeliverFrameRate = nActDeliverFrameRate;
                    m_Log.logD("updateFramerate", "{0} capture[req: {1} act: {2}] deliver[req: {3} act: {4}]", m_strContext, m_nReqCaptureFrameRate, m_nActCaptureFrameRate, m_nReqDeliverFrameRate, m_nActDeliverFrameRate);
                }
            }
        }
    }
}

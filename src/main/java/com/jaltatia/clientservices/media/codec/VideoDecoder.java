/*
 * Wraps an Android MediaCodec video decoder and connects it to a native peer object. The
 * constructor looks up codec info for the MIME type, creates the native peer and then the codec.
 * start configures and starts the codec. dequeueInputBuffer asks the native side to fill
 * compressed input through handleInputBuffer. dequeueOutputBuffer passes decoded frames and crop
 * geometry back through handleOutputBuffer and handleOutputFormatChanged. The started flag, the
 * codec and the pending-reset flag are shared state, read and changed under the object lock by the
 * synchronized methods, and calls are expected in the order construct, start, dequeue, stop or
 * uninitialize, destroy.
 */
package com.jaltatia.clientservices.media.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.gui.VideoSource;

import java.nio.ByteBuffer;

public class VideoDecoder extends VideoSource
{
    private static final Logger log = Logger.getInstance(VideoDecoder.class);

    private static final boolean s_bDebugLog = false;

    /**
     * Kept false so codec lookups pick decoder entries and configure is called with flag 0 instead
     * of CONFIGURE_FLAG_ENCODE.
     */
    private static final boolean s_bIsEncoder = false;

    /**
     * Only stored and forwarded to createNativeObject.
     */
    private int m_nVideoCodecType = 0;

    /**
     * MIME type used to build the MediaFormat in start and compared in setFormat; the constructor
     * always replaces this default.
     */
    private String m_strFormat = MediaFormat.MIMETYPE_VIDEO_AVC;
    private String m_strDriver = "";

    /**
     * Codec description matching m_strFormat; when null, initialize cannot create a codec and
     * every later call sees no codec.
     */
    private VideoCodecInfo m_VideoCodecInfo = null;

    /**
     * Set only after codec.start returns without throwing; stop, reset and both dequeue methods
     * act only while it is true.
     */
    private boolean m_bStarted = false;

    /**
     * Set by reset and consumed by the next dequeueInputBuffer, which flushes the codec; the
     * counter beside it is only incremented and logged.
     */
    private boolean m_bResetRequested = false;
    private int m_nResetRequested = 0;

    private int m_nWidth = 0;
    private int m_nHeight = 0;
    private int m_nBitRate = 0;
    private int m_nFrameRate = 0;

    /**
     * Stays 0 unless one of the two checked platforms sets semi-planar; the value goes into the
     * configure format and to every native output callback.
     */
    private int m_nColorFormat = 0;

    private MediaCodec m_codec = null;

    private VideoMediaFormat m_outputFormat = null;

    /**
     * 10,000 microseconds, so each dequeue call waits at most 10 ms before reporting busy.
     */
    private static final long TIMEOUT_USECS = 10000;

    static {
        // Runs once when the class is loaded, before any native method on an instance can be
        // called.
        initIDs();
    }

    /**
     * Accepts every non-H.264 codec. For H.264 on platform 2 it rejects all codecs unless the
     * Android 8 requirement is off and the name contains the v4l H.264 decoder tag. On platform 3
     * it requires a vendor-prefixed name plus High profile support. Elsewhere it requires only
     * High profile support.
     */
    private static class CodecVerifier implements VideoCodecInfo.PredicateVideoCodecInfo
    {
        /**
         * While true, every H.264 codec on platform 2 is rejected.
         */
        private boolean m_bRequireVantageAndroid8 = true;

        CodecVerifier()
        {
            m_bRequireVantageAndroid8 = true;
        }

        CodecVerifier(boolean bRequireVantageAndroid8)
        {
            m_bRequireVantageAndroid8 = bRequireVantageAndroid8;
        }

        @Override
        public boolean test(VideoCodecInfo info)
        {
            boolean bResult = true;

            if (info.isH264())
            {
                if (MediaServicesInstance.IsVantagePlatform2())
                {
                    bResult = false;

                    if (!m_bRequireVantageAndroid8 && info.getName().contains("OMX.v4l.h264.decoder"))
                        bResult = true;
                }
                else
                if (MediaServicesInstance.IsVantagePlatform3())
                {
                    boolean bTagFound = info.getName().contains("OMX.rk.");

                    // newer platforms expose the Codec2 implementation instead of OMX
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    {
                        // From API level S on, this replaces the OMX check, so an "OMX.rk." codec
                        // alone no longer passes.
                        bTagFound = info.getName().contains("c2.rk.");
                    }

                    bResult = bTagFound && info.supportsProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                }
                else
                if (!info.supportsProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh))
                {
                    bResult = false;
                }
            }
            return bResult;
        }
    }

    /**
     * Uses the default verifier, which requires the Android 8 behavior.
     */
    static public String getDriverForFormat(String strFormat)
    {
        return VideoCodecInfo.getDriverForFormat(s_bIsEncoder, strFormat, new CodecVerifier());
    }

    static public String getDriverForFormat(String strFormat, boolean bRequireVantageAndroid8)
    {
        return VideoCodecInfo.getDriverForFormat(s_bIsEncoder, strFormat, new CodecVerifier(bRequireVantageAndroid8));
    }

    /**
     * The codec info is looked up before the native peer is created, and the codec is created
     * last. The decoder is left created but not started, so start must be called before any
     * dequeue.
     */
    public VideoDecoder(int nVideoCodecType, String strFormat, String strDriver)
    {
        log.logW("VideoDecoder", "calling createNativeObject");

        m_nVideoCodecType = nVideoCodecType;
        m_strFormat = strFormat;
        m_strDriver = strDriver;
        // May be null when no codec supports the format; initialize then only logs an error.
        m_VideoCodecInfo = VideoCodecInfo.getCodecInfoForFormat(s_bIsEncoder, strFormat);
        if (MediaServicesInstance.IsVantagePlatform2())
        {
            m_nColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
        else
        if (MediaServicesInstance.IsVantagePlatform3())
        {
            m_nColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }

        createNativeObject(nVideoCodecType, strFormat, strDriver);

        initialize();
    }

    /**
     * Releases the codec before the base class tears down, so the codec is stopped and released
     * first.
     */
    @Override
    public void destroy()
    {
        log.logW("destroy", "");

        uninitialize();

        super.destroy();
    }

    /**
     * Does nothing when a codec already exists. A creation failure is logged rather than thrown
     * and leaves m_codec null, and the color-format checks below only log what the codec supports.
     */
    public void initialize()
    {
        if (null == m_codec)
        {
            log.logW("initialize", "initialize({0})", m_strFormat);

            if (null != m_VideoCodecInfo)
            {
                try
                {
                    m_codec = m_VideoCodecInfo.createCodec();
                }
                catch (Throwable t)
                {
                    log.logE("initialize", "createCodec failed", t);
                }

                if (null != m_codec)
                {
                    // vendor packed semi-planar (NV12) color format
                    if (m_VideoCodecInfo.supportsColor(VideoCodecInfo.COLOR_FORMAT_NV12))
                    {
                        log.logI("initialize", "supports NV12");
                    }
                    if (m_VideoCodecInfo.supportsColor(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
                    {
                        log.logI("initialize", "supports NV12 or NV21 (usually NV12 for decoder)");
                    }
                    if (m_VideoCodecInfo.supportsColor(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar))
                    {
                        log.logI("initialize", "supports I420 and YV12");
                    }

                    log.logW("initialize", "initialized!");
                }
                else
                {
                    log.logE("initialize", "createCodec failed");
                }
            }
            else
            {
                log.logE("initialize", "VideoCodecInfo is not set!");
            }
        }
        else
        {
            log.logW("initialize", "Already initialized");
        }
    }

    /**
     * Calls stop first so flush and stop happen before release. The finally block clears m_codec
     * even if release throws, so later calls report no codec.
     */
    public synchronized void uninitialize()
    {
        log.logW("uninitialize", "");

        if (null != m_codec)
        {
            stop();

            try
            {
                log.logW("uninitialize", "Calling codec.release");

                m_codec.release();
            }
            catch (Throwable t)
            {
                log.logE("uninitialize", "Exception in codec.release", t);
            }
            finally
            {
                m_codec = null;
            }
        }
        else
        {
            log.logW("uninitialize", "No codec set!");
        }
    }

    /**
     * Changes nothing and only reports whether the requested type equals the current one; a null
     * argument throws NullPointerException.
     */
    public synchronized boolean setFormat(String strFormat)
    {
        log.logW("setFormat", "setFormat {0}", strFormat);

        return strFormat.equals(m_strFormat);
    }

    /**
     * Calls stop first so a codec that is already running is flushed and stopped before it is
     * configured again. The format always uses 1920x1080. If configure throws, codec.start is
     * still tried, and m_bStarted stays false if that also throws.
     */
    public synchronized void start()
    {
        stop();

        log.logW("start", "");

        if (null != m_codec)
        {
            // Cleared so the first output format change after each start is always sent to the
            // native side.
            m_outputFormat = null;

            MediaFormat format = MediaFormat.createVideoFormat(m_strFormat, 1920, 1080);

            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_nColorFormat);

            try
            {
                log.logD("start", "Calling codec.configure: {0}", format);

                m_codec.configure(format, null, null, s_bIsEncoder? MediaCodec.CONFIGURE_FLAG_ENCODE : 0);
            }
            catch (Throwable t)
            {
                log.logE("start", "Exception in codec.configure", t);
            }

            try
            {
                log.logD("start", "Calling codec.start");

                m_codec.start();

                m_bStarted = true;

                log.logD("start", "Started!");
            }
            catch (Throwable t)
            {
                log.logE("start", "Exception in codec.started", t);
            }
        }
        else
        {
            log.logE("start", "No codec set!");
        }
    }

    /**
     * Clears the flag before flushing, so the decoder counts as stopped even if flush or stop
     * throws, and a second call does nothing.
     */
    public synchronized void stop()
    {
        // only release resources once
        if (m_bStarted)
        {
            log.logW("stop", "");

            m_bStarted = false;

            log.logD("stop", "Stopped!");

            if (null != m_codec)
            {
                try
                {
                    log.logD("stop", "Calling codec.flush");

                    m_codec.flush();
                }
                catch (Throwable t)
                {
                    log.logE("stop", "Exception in codec.flush", t);
                }

                try
                {
                    log.logD("stop", "Calling codec.stop");

                    m_codec.stop();
                }
                catch (Throwable t)
                {
                    log.logE("stop", "Exception in codec.stop", t);
                }
            }
            else
            {
                log.logI("stop", "No codec set!");
            }
        }
    }

    /**
     * Only records the request, and only while started. The flush is deferred to the next
     * dequeueInputBuffer, which runs under the same lock.
     */
    public synchronized void reset()
    {
        if (m_bStarted)
        {
            log.logW("reset", "({0})", m_nResetRequested);

            ++m_nResetRequested;
            m_bResetRequested = true;
        }
    }

    /**
     * Returns one of the eQueueResult codes. A pending reset is served first by flushing. A free
     * input slot is then filled by the native side and queued with whatever offset, size,
     * timestamp and flags it wrote into info.
     */
    private synchronized int dequeueInputBuffer()
    {
        // eQueueResultFailed is returned when the decoder is not started or has no codec.
        int eQueueResult = eQueueResultFailed;

        if (m_bStarted && m_bResetRequested && null != m_codec)
        {
            // Cleared before the flush, so a flush that throws is not retried on the next call.
            m_bResetRequested = false;

            try
            {
                log.logD("dequeueInputBuffer", "Calling codec.flush");

                m_codec.flush();
            }
            catch (Throwable t)
            {
                log.logE("dequeueInputBuffer", "Exception in codec.flush", t);
            }
        }

        if (m_bStarted && null != m_codec)
        {
            int nIndex = m_codec.dequeueInputBuffer(TIMEOUT_USECS);

            if (0 <= nIndex)
            {
                ByteBuffer buffer = m_codec.getInputBuffer(nIndex);

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                handleInputBuffer(buffer, info);

                if ((MediaCodec.BUFFER_FLAG_CODEC_CONFIG == (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)))
                {
                    log.logD("dequeueInputBuffer", "have config: offset:{0} length:{1} ts:{2} flags:{3}",
                            info.offset, info.size, info.presentationTimeUs, info.flags);
                }

                m_codec.queueInputBuffer(nIndex, info.offset, info.size, info.presentationTimeUs, info.flags);

                eQueueResult = eQueueResultQueued;
            }
            else
            if (nIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                eQueueResult = eQueueResultBusy;
            }
            else
            if (nIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
                eQueueResult = eQueueResultChanged;
            }
            else
            if (nIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                eQueueResult = eQueueResultChanged;

                // Here the new format is only logged; m_outputFormat is stored and the native side
                // notified only in dequeueOutputBuffer.
                VideoMediaFormat outputFormat = new VideoMediaFormat(m_codec.getOutputFormat());

                if (null == m_outputFormat || !m_outputFormat.Equals(outputFormat))
                {
                    log.logW("dequeueInputBuffer", "INFO_OUTPUT_FORMAT_CHANGED: {0}", outputFormat);
                }
            }
            else
            {
                // Any other negative index counts as a failure.
                log.logE("dequeueInputBuffer", "error:{0}", nIndex);

                eQueueResult = eQueueResultFailed;
            }
        }
        else
        if (!m_bStarted)
        {
            log.logE("dequeueInputBuffer", "Not started!");
        }
        else
        {
            log.logE("dequeueInputBuffer", "No codec set!");
        }
        return eQueueResult;
    }

    /**
     * Returns the same result codes. Each decoded buffer goes to the native side together with the
     * current output size and crop rectangle, then is released without rendering.
     */
    private synchronized int dequeueOutputBuffer()
    {
        int eQueueResult = eQueueResultFailed;

        if (m_bStarted && null != m_codec)
        {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            int nIndex = m_codec.dequeueOutputBuffer(info, TIMEOUT_USECS);

            if (0 <= nIndex)
            {
                ByteBuffer buffer = m_codec.getOutputBuffer(nIndex);

                // Read again for every buffer, so each frame carries the crop rectangle in force
                // when it was dequeued.
                VideoMediaFormat outputFormat = new VideoMediaFormat(m_codec.getOutputFormat());

                handleOutputBuffer(buffer, info, m_nColorFormat,
                    outputFormat.m_nWidth, outputFormat.m_nHeight,
                    outputFormat.m_nLeft, outputFormat.m_nTop, outputFormat.m_nRight, outputFormat.m_nBottom);

                // Passing false returns the buffer to the codec without rendering, so the native
                // handler must be done with the data before this call.
                m_codec.releaseOutputBuffer(nIndex, false);

                eQueueResult = eQueueResultQueued;
            }
            else
            if (nIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                eQueueResult = eQueueResultBusy;
            }
            else
            if (nIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
                eQueueResult = eQueueResultChanged;
            }
            else
            if (nIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                eQueueResult = eQueueResultChanged;

                VideoMediaFormat outputFormat = new VideoMediaFormat(m_codec.getOutputFormat());

                // Notifies the native side only when the format differs from the last one stored;
                // a repeated identical format is ignored.
                if (null == m_outputFormat || !m_outputFormat.Equals(outputFormat))
                {
                    log.logW("dequeueOutputBuffer", "INFO_OUTPUT_FORMAT_CHANGED: {0}", outputFormat);

                    m_outputFormat = outputFormat;
                    handleOutputFormatChanged(m_nColorFormat,
                        m_outputFormat.m_nWidth, m_outputFormat.m_nHeight,
                        m_outputFormat.m_nLeft, m_outputFormat.m_nTop, m_outputFormat.m_nRight, m_outputFormat.m_nBottom);
                }
            }
            else
            {
                log.logE("dequeueOutputBuffer", "error:{0}", nIndex);

                eQueueResult = eQueueResultFailed;
            }
        }
        else
        if (!m_bStarted)
        {
            log.logE("dequeueOutputBuffer", "Not started!");
        }
        else
        {
            log.logE("dequeueOutputBuffer", "No codec set!");
        }
        return eQueueResult;
    }

    private native void createNativeObject(int nVideoCodecType, String strFormat, String strDriver);

    private native void handleInputBuffer(ByteBuffer nativeBuffer, MediaCodec.BufferInfo info);

    private native void handleOutputBuffer(ByteBuffer nativeBuffer, MediaCodec.BufferInfo info, int nColorFormat,
            int nWidth, int nHeight, int nLeft, int nTop, int nRight, int nBottom);

    private native void handleOutputFormatChanged(int nColorFormat,
        int nWidth, int nHeight, int nLeft, int nTop, int nRight, int nBottom);

    /**
     * Result codes of the dequeue methods: -1 failed or not started, 0 one buffer handled, 1
     * buffers or format changed, 2 nothing available within TIMEOUT_USECS.
     */
    private static final int eQueueResultFailed = -1;
    private static final int eQueueResultQueued = 0;
    private static final int eQueueResultChanged = 1;
    private static final int eQueueResultBusy = 2;

    private static native void initIDs();
}

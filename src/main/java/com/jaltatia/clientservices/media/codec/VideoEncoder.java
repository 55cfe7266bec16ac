/*
 * Drives an Android MediaCodec video encoder on behalf of a native media layer. The constructor
 * picks the codec info and a platform-specific input color format, then creates the native peer.
 * setFormat records size, bit rate, frame rate and the closest supported profile and reports them
 * to native code, and start turns these fields into a MediaFormat, then configures and starts the
 * codec. Frames then pass through dequeueInputBuffer, where native code fills each input buffer,
 * and dequeueOutputBuffer, where native code consumes each encoded buffer; both refuse work unless
 * m_bStarted is set. uninitialize, or destroy, stops and releases the codec, and a later start
 * creates a fresh one.
 */
package com.jaltatia.clientservices.media.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.gui.VideoSink;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encode video frames 
 */
public class VideoEncoder extends VideoSink
  {
    //IDs for accessing fields and methods of this class from native code
    static { VideoEncoder.initIDs(); }
    
    /**
     * Shared by every instance; calls made without the logD helper are logged regardless of
     * ENABLE_DEBUG_LOGS.
     */
    private final static Logger log = Logger.getInstance(VideoEncoder.class);

    /**
     * Passed to every VideoCodecInfo lookup so that encoder capabilities, not decoder ones, are
     * searched.
     */
    private final static boolean s_bIsEncoder = true;

    /**
     * Kept for reference; the constructor also hands it straight to createNativeObject.
     */
    private int m_nVideoCodecType = 0;
    /**
     * Compared by setFormat, which ignores any call whose format string differs from this one.
     */
    private String m_strFormat = MediaFormat.MIMETYPE_VIDEO_AVC;
    private String m_strDriver = null;
    /**
     * Source of codec creation and of the supported-size and profile queries; when it is null,
     * initialize logs an error and no codec is created.
     */
    private VideoCodecInfo m_VideoCodecInfo = null;
    private boolean m_bStarted = false;//are we started or stopped (to ignore redundant stop() from mult. threads)

    // initial resolution
    private int m_nRequestedWidth = 640;
    /**
     * Requested dimensions go into the MediaFormat built by start, while the supported ones below
     * are what native code is told about.
     */
    private int m_nRequestedHeight = 360;
    private int m_nSupportedWidth = 640;// internal encoder supported/padded width (used for I420 input) 
    private int m_nSupportedHeight = 360;// internal encoder supported/padded height (used for I420 input) 
    /**
     * Defaults used by start until setFormat replaces them; requestBitRate also updates the bit
     * rate.
     */
    private int m_nBitRate = 384000;
    private int m_nFrameRate = 30;
    /**
     * Written under the raw "slice-size" key by start, except on platform 3.
     */
    private int m_nSliceSize = 1260;
    /**
     * Replaced by setFormat with the closest profile the codec supports for the requested level.
     */
    private int m_nProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
    private int m_nLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
    /**
     * Stays 0 unless the constructor detects platform 2 or 3; the value is both sent as
     * KEY_COLOR_FORMAT and passed to native code with every input buffer.
     */
    private int m_nColorFormat = 0;
    private int m_nIFrameInterval = 30;//key frame interval in seconds
    private int m_nKeyFrameRequested = 0;//0=no key frame requested (intra refresh)
    
    private static final long TIMEOUT_USECS = 10000;//10 milliseconds

    /**
     * Created lazily by initialize, and set back to null only by uninitialize, so a non-null value
     * means the codec may still need release.
     */
    private MediaCodec m_codec = null;
    /**
     * Last output format seen by dequeueOutputBuffer; start clears it so that the first format
     * change after a restart is always logged.
     */
    private VideoMediaFormat m_outputFormat = null;//output format

    
    /**
     * Get what driver to use for the specified video codec type
     * @param strFormat - MIMETYPE_VIDEO_AVC
     * @return strDriver - driver
     */
    public static String getDriverForFormat(String strFormat) 
      {
        // CodecVerifier filters the candidates, so on each platform only codecs passing its checks
        // can be chosen.
        return VideoCodecInfo.getDriverForFormat(s_bIsEncoder, strFormat, new CodecVerifier());
      }

    /** Verify Codec */
    private static class CodecVerifier implements VideoCodecInfo.PredicateVideoCodecInfo 
      {
        /**
         * Accepts every non-H.264 codec; for H.264 the platform decides which names and profiles
         * qualify.
         */
        @Override
        public boolean test(VideoCodecInfo info)
          {
            final boolean bIsH264Encoder = info.isH264();  
            if (bIsH264Encoder)
              {
                if (MediaServicesInstance.IsVantagePlatform2())
                  {            
                    //Vantage v2: only the v4l encoder is used
                    return info.getName().contains("OMX.v4l.h264.encoder");
                  }
                else if (MediaServicesInstance.IsVantagePlatform3())
                  {            
                    //Vantage v3: only a Rockchip encoder supporting baseline or main profile is used
                    boolean bTagFound = info.getName().contains("OMX.rk.");
                    // On API level S and later the c2 name test replaces the OMX result rather
                    // than adding to it, so an OMX-named codec is rejected there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                      {
                        bTagFound = info.getName().contains("c2.rk.");
                      }
                    if (bTagFound)
                      {
                        // Level 3.1 with either baseline or main profile suffices; high profile
                        // support alone does not qualify.
                        return  info.supportsProfileAndLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
                             || info.supportsProfileAndLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileMain,     MediaCodecInfo.CodecProfileLevel.AVCLevel31); 
                      }
                    return false;
                  }
                else
                  {
                    // On other platforms any H.264 encoder supporting High profile is accepted,
                    // with no name or level check.
                    return info.supportsProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                  }
              }
            return true;// support the default/first codec
          }
      }

    /** Constructor - creates the Native object 
      * @throws IOException */
    public VideoEncoder(int nVideoCodecType, String strFormat, String strDriver) throws IOException
      {
        // Fields are set before the native object is created, and the codec itself is not created
        // until initialize runs.
        log.logW("VideoEncoder", "calling createNativeObject");
        m_nVideoCodecType = nVideoCodecType;
        m_strFormat = strFormat;
        m_strDriver = strDriver;
        // The looked-up info may be null; that case surfaces later, when initialize logs it.
        m_VideoCodecInfo = VideoCodecInfo.getCodecInfoForFormat(s_bIsEncoder, strFormat);
        if (MediaServicesInstance.IsVantagePlatform2())
          {            
            // Platforms other than 2 and 3 keep color format 0.
            m_nColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
          }
        else if (MediaServicesInstance.IsVantagePlatform3())
          {            
            m_nColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
          }
        //create the native object
        createNativeObject(nVideoCodecType, strFormat, strDriver);
      }
    
    /**
     * Set bitrate and format info of the encoded video stream
     */
    synchronized public boolean setFormat(String strFormat, int nWidth, int nHeight, int nBitRate, int nFrameRate, int nProfile, int nLevel)
      {
        // Returns false without touching any field when strFormat differs from the construction
        // format.
        boolean bSuccess = false;
        if (strFormat.equals(m_strFormat))
          {
            m_nRequestedWidth = nWidth;
            m_nRequestedHeight = nHeight;
            // Supported sizes may differ from the requested ones; native code and input buffers
            // use the supported values.
            m_nSupportedWidth = m_VideoCodecInfo.getSupportedWidth(nWidth);
            m_nSupportedHeight = m_VideoCodecInfo.getSupportedHeight(nHeight);
            m_nBitRate = nBitRate;
            m_nFrameRate = nFrameRate;
            // A result of -1 selects the error branch below, and native code is then not notified.
            m_nProfile = m_VideoCodecInfo.getMaxProfileForLevel(nProfile, nLevel);//closest supported profile (-1 if none)
            m_nLevel = nLevel;
            if (m_nProfile != -1)
              {
                // Any profile other than high or main is labelled "base" in the log, including
                // values the codec does not define.
                final String strProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh == nProfile ? "high"
                                        : MediaCodecInfo.CodecProfileLevel.AVCProfileMain == nProfile ? "main" : "base";
                final String strProfileAdjusted = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh == m_nProfile ? "high"
                                                : MediaCodecInfo.CodecProfileLevel.AVCProfileMain == m_nProfile ? "main" : "base";
                log.logW("setFormat", "{0} {1}x{2} {3}bps {4}fps profile:{5} ({6}) level:{7}", 
                         strFormat, m_nRequestedWidth, m_nRequestedHeight, nBitRate, nFrameRate, nProfile, strProfile, nLevel);
                // Log only; the mismatch does not stop the format from being applied.
                if ((m_nRequestedWidth  != m_nSupportedWidth) ||  
                    (m_nRequestedHeight != m_nSupportedHeight))
                  {
                    log.logW("setFormat", "Internally using closest supported format {0}x{1}", 
                             m_nSupportedWidth, m_nSupportedHeight);
                  }
                if (nProfile != m_nProfile)
                  {
                    log.logW("setFormat", "Internally using closest supported profile:{0} ({1}) level:{2}", 
                             m_nProfile, strProfileAdjusted, nLevel);
                  }
                // Native code receives the supported size and adjusted profile, not the requested
                // ones, so it sizes input frames to match the encoder.
                handleFormatChange(strFormat, m_nSupportedWidth, m_nSupportedHeight, nBitRate, nFrameRate, m_nProfile, nLevel);
                bSuccess = true;
              }
            else 
              {
                // Only logs; false is returned, so callers must check the result.
                final String strProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh == nProfile ? "high"
                                        : MediaCodecInfo.CodecProfileLevel.AVCProfileMain == nProfile ? "main" : "base";
                log.logE("setFormat", "{0} {1}x{2} {3}bps {4}fps profile:{5} ({6}) level:{7} - not supported", 
                         strFormat, nWidth, nHeight, nBitRate, nFrameRate, nProfile, strProfile, nLevel);
              }
          }
        return bSuccess;
      }

    /** Start - configure and start the media codec */
    synchronized public void start()
      {
        final String strMethodName = "start";
        // stop is a no-op unless m_bStarted is set, so a first start costs nothing here, while a
        // repeated start stops the running codec before reconfiguring it.
        stop();//ensure stopped first (in case of start after start)
        // Creates a codec only if uninitialize has released the previous one or none exists yet.
        initialize();//in case was previously stopped
        if (m_codec != null)
          {
            // Cleared so that dequeueOutputBuffer treats the next format change as new and logs
            // it.
            m_outputFormat = null;
            final String strMime = m_strFormat;
            // The MediaFormat uses the requested size, whereas the platform 2 stride and slice
            // height below use the padded supported size.
            final int nWidth = m_nRequestedWidth;
            final int nHeight = m_nRequestedHeight;
            final MediaFormat mediaFormat =
                MediaFormat.createVideoFormat(strMime, nWidth, nHeight);
            // Set some properties. Failing to specify some of these can cause MediaCodec configure()
            // to throw an exception.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_nColorFormat);
            // Bit rate, frame rate and I-frame interval come from setFormat, requestBitRate or the
            // field defaults.
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, m_nBitRate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, m_nFrameRate);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, m_nIFrameInterval);
            // Constant bit rate mode, so requestBitRate changes take the form of a new target
            // rate.
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            if (strMime.equals(MediaFormat.MIMETYPE_VIDEO_AVC))
                {
                  // Profile and level keys apply only to AVC; other MIME types are configured
                  // without them.
                  mediaFormat.setInteger(MediaFormat.KEY_PROFILE, m_nProfile);
                  // The level key is the raw "level" string defined below.
                  mediaFormat.setInteger(KEY_LEVEL,   m_nLevel);
                  if (MediaServicesInstance.IsVantagePlatform3())
                    {
                      //slice size is not set on Vantage v3
                    }
                  else
                    {
                      mediaFormat.setInteger(KEY_SLICE_SIZE, m_nSliceSize);
                    }
                  // Stride and slice height default to the requested frame size.
                  mediaFormat.setInteger(KEY_STRIDE, nWidth);//put actual video width
                  mediaFormat.setInteger(KEY_SLICE_HEIGHT, nHeight);//put actual video height
                  // Example: a supported size of 640x360 gives (640+31)&~31 = 640 for stride and
                  // (360+31)&~31 = 384 for slice height.
                  if (MediaServicesInstance.IsVantagePlatform2())
                    {
                      //Vantage v2: pad stride and slice height up to a multiple of 32
                        final int r = 31;
                      mediaFormat.setInteger(KEY_STRIDE, (m_nSupportedWidth  + r) & ~r);
                      mediaFormat.setInteger(KEY_SLICE_HEIGHT, (m_nSupportedHeight + r) & ~r);
                    }
                  if (MediaServicesInstance.IsVantagePlatform3())
                    {
                      // Makes the encoder repeat SPS and PPS before each IDR frame.
                      mediaFormat.setInteger(KEY_PREPEND_SPS_PPS_TO_IDR, 1);
                    }
                }
            
            // A configure failure is only logged; start is still attempted below, and if it throws
            // too, that is caught as well.
            try
              {
                log.logD(strMethodName, "Calling codec.configure: {0}", mediaFormat);
                m_codec.configure(mediaFormat, null/* surface*/, null/* crypto*/, MediaCodec.CONFIGURE_FLAG_ENCODE);
              }
            catch (Throwable e)
              {
                log.logE(strMethodName, "Exception in codec.configure", e);
              }
            
            try
              {
                log.logD(strMethodName, "Calling codec.start");
                m_codec.start();
                // Set only after codec.start returns, so a failed start leaves the encoder marked
                // stopped and the dequeue methods refuse work.
                m_bStarted = true;
              }
            catch (Throwable e) 
              {
                log.logE(strMethodName, "Exception in codec.start", e);
              }
          }
        else log.logE(strMethodName, "No codec set!");
      }

    /** Stop */
    synchronized public void stop() 
      {
        final String strMethodName = "stop";
        // The flag makes stop idempotent: a second or concurrent call finds it cleared and does
        // nothing.
        if (m_bStarted)
          {
            // Cleared before the codec calls, so the encoder counts as stopped even if flush or
            // stop throws.
            m_bStarted = false;
            log.logW(strMethodName, "");
            if (m_codec != null)
              {
                // flush and stop sit in separate try blocks, so stop still runs when flush throws.
                try
                  {
                    log.logD(strMethodName, "Calling codec.flush");
                    m_codec.flush();
                  }
                catch (Throwable e) 
                  {
                    log.logE(strMethodName, "Exception in codec.flush", e);
                  }

                try 
                  {
                    log.logD(strMethodName, "Calling codec.stop");
                    m_codec.stop();
                  } 
                catch (Throwable e) 
                  {
                    log.logE(strMethodName, "Exception in codec.stop", e);
                  } 
              } 
            else log.logI(strMethodName, "No codec set!");
          }
      }
    
    /**
     * Create a media codec if not created already
     */
    public void initialize()
      {
        final String strMethodName = "initialize";
        // Not synchronized itself; it is reached from the synchronized start, requestBitRate and
        // requestKeyFrame, and it only creates a codec when none exists.
        if (m_codec == null)
          {
            log.logW(strMethodName, "initialize({0})", m_strFormat);
            if (m_VideoCodecInfo != null)
              {
                try
                  {
                    // A throw from createCodec leaves m_codec null, which the check below reports.
                    m_codec = m_VideoCodecInfo.createCodec();
                  }
                catch (Throwable e) 
                  {
                    log.logE(strMethodName, "createCodec failed", e);
                  }
                if (m_codec != null)
                  {
                    // The color support checks only log; they do not change m_nColorFormat.
                    if (m_VideoCodecInfo.supportsColor(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar))
                      {
                        log.logI(strMethodName, "supports NV12");
                      }
                    if (m_VideoCodecInfo.supportsColor(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
                      {
                        log.logI(strMethodName, "supports NV12 or NV21 (usually NV21 for encoder)");
                      }
                    if (m_VideoCodecInfo.supportsColor(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar))
                      {
                        log.logI(strMethodName, "supports I420 and YV12");
                      }
                    log.logW(strMethodName, "initialized!");
                  }
                else log.logE(strMethodName, "createCodec failed");
              }
            else log.logE(strMethodName, "VideoCodecInfo is not set!");
          } 
        else log.logW(strMethodName, "Already initialized");
      }

    /**
     * Uninitialize - free the media codec
     */
    synchronized public void uninitialize()
      {
        // The codec is stopped before release so a running codec is flushed first.
        stop();
        final String strMethodName = "uninitialize";
        log.logW(strMethodName, "");
        if (m_codec != null)
          {
            try
              {
                log.logD(strMethodName, "Calling codec.release");
                m_codec.release();
              }
            catch (Throwable e) 
              {
                log.logE(strMethodName, "Exception in codec.release", e);
              }
            finally
              {
                log.logD(strMethodName, "setting m_codec = null");
                m_codec = null;
              }
          } 
        else log.logW(strMethodName, "No codec set!");
      }

    @Override
    public void destroy()
      {
        log.logW("destroy", "");
        // The codec is released before the base class is destroyed.
        uninitialize();
        super.destroy();
      }
    
    /** 
     * Request bit rate change
     */
    synchronized public void requestBitRate(int nBitRate) 
      {
        final String strMethodName = "requestBitRate";
        // An unchanged rate skips all codec work and only logs at debug level.
        if (m_nBitRate != nBitRate)
          {
            log.logW(strMethodName, "requestBitRate from: {0} to: {1}", m_nBitRate, nBitRate);
            try
              {
                // Ensures a codec object exists; whether it is running is governed by m_bStarted
                // below.
                initialize();
                //codec must be in running state or it will throw IllegalStateException
                android.os.Bundle codecParameterBundle = new android.os.Bundle();
                codecParameterBundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, nBitRate);
                // A stopped codec is not told: the next start() configures the stored rate.
                if (m_bStarted)
                    m_codec.setParameters(codecParameterBundle);
                // Stored only after setParameters succeeds, so a rejected rate is not treated as
                // current and can be requested again.
                m_nBitRate = nBitRate;
              }
            catch (Throwable e) 
              {
                // The rate and the exception are both passed to the logger, and m_nBitRate keeps
                // its old value.
                log.logE(strMethodName, "requestBitRate: {0} m_codec.setParameters failed", nBitRate, e);
              }
          }
        else log.logD(strMethodName, "requestBitRate: {0} (unchanged)", nBitRate);
      }

    /**
     * Request a key-frame on next encode
     */
    synchronized public void requestKeyFrame() 
      {
        final String strMethodName = "requestKeyFrame";
        log.logW(strMethodName, "({0})", m_nKeyFrameRequested);
        // Incremented before the request is sent, so it counts attempts, including failed ones.
        m_nKeyFrameRequested++;
        try
          {
            initialize();
            //codec must be in running state or it will throw IllegalStateException
            android.os.Bundle codecParameterBundle = new android.os.Bundle();
            // The value 0 is what the codec receives with the sync-frame key; the request takes
            // effect on a coming frame.
            codecParameterBundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            m_codec.setParameters(codecParameterBundle);
          }
        catch (Throwable e) 
          {
            // A codec that is not running, or one that cannot be created, lands here and is only
            // logged.
            log.logE(strMethodName, "requestKeyFrame", e);
          }
      }

    /**
     * Native method to handle a format change notification
     */
    private native void handleFormatChange(String format, int width, int height, int bitRate, int frameRate, int profile, int level);

    /**
     * Native method to handle an input buffer
     */
    private native void handleInputBuffer(int nColor, int nWidth, int nHeight, ByteBuffer buffer, MediaCodec.BufferInfo info);

    /**
     * Input a video input buffer to the native code
     * @return queue result (eQueueResultQueued, eQueueResultChanged, eQueueResultBusy or eQueueResultFailed)
     */
    synchronized private int dequeueInputBuffer()
      {
        // Returns one of the four eQueueResult constants, defaulting to failed unless a branch
        // below sets another.
        final String strMethodName = "dequeueInputBuffer";
        int eQueueResult = eQueueResultFailed;
        if ((m_bStarted) && (m_codec != null))
          {
            try
              {
                // Waits up to TIMEOUT_USECS, 10 ms, for a free input buffer.
                int nIndex = m_codec.dequeueInputBuffer(TIMEOUT_USECS);
                if (nIndex >= 0)
                  {
                    // Native code fills both the buffer and this BufferInfo; its offset, size,
                    // timestamp and flags are what gets queued.
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    
                    logD(strMethodName, "Calling codec.getInputBuffer({0})", nIndex);
                    final ByteBuffer buffer = m_codec.getInputBuffer(nIndex);
                    
                    // Let the native layer fill the input buffer
                    logD(strMethodName, "Calling native.handleInputBuffer({0})", nIndex);
                    // Native code gets the supported (padded) size and color format so it can lay
                    // out the frame the way the encoder was configured.
                    handleInputBuffer(m_nColorFormat, m_nSupportedWidth, m_nSupportedHeight, buffer, bufferInfo);

                    logD(strMethodName, "Calling codec.queueInputBuffer({0})", nIndex);
                    // The buffer is handed back to the codec at once; once queued it belongs to
                    // the codec again.
                    m_codec.queueInputBuffer(nIndex, bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    eQueueResult = eQueueResultQueued;
                  } 
                else if (nIndex == MediaCodec.INFO_TRY_AGAIN_LATER) 
                  {
                    logD(strMethodName, "INFO_TRY_AGAIN_LATER");
                    // No free input buffer within the timeout; the caller may retry.
                    eQueueResult = eQueueResultBusy;
                  } 
                else if (nIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
                  {
                    logD(strMethodName, "INFO_OUTPUT_BUFFERS_CHANGED");
                    eQueueResult = eQueueResultChanged;
                  }
                else if (nIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) // media format changed
                  {
                    eQueueResult = eQueueResultChanged;
                    // Compared against the last format stored by dequeueOutputBuffer; this path
                    // only logs and does not update m_outputFormat.
                    VideoMediaFormat format = new VideoMediaFormat(m_codec.getOutputFormat());
                    if ((m_outputFormat == null) || (!m_outputFormat.Equals(format)))
                      {
                        log.logW(strMethodName, "INFO_OUTPUT_FORMAT_CHANGED: {0}", format);
                      }
                  } 
                else log.logE(strMethodName, "error:{0}", nIndex);
              } 
            catch (Throwable e) 
              {
                // Any exception from the codec or from native code is turned into the failed
                // result.
                log.logE(strMethodName, "dequeueInputBuffer", e);
                eQueueResult = eQueueResultFailed;
              }
          } 
        else if (!m_bStarted) 
          {
            log.logE(strMethodName, "Not started!");
            eQueueResult = eQueueResultFailed;
          } 
        else
          {
            log.logE(strMethodName, "No codec set!");
            eQueueResult = eQueueResultFailed;
          }
        return eQueueResult;
      }
    
    /**
     * Native method to handle an output buffer
     */
    private native void handleOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);

    /**
     * Dequeue a video output buffer from MediaCodec to native code
     * @return queue result (eQueueResultQueued, eQueueResultChanged, eQueueResultBusy or eQueueResultFailed)
     */
    synchronized private int dequeueOutputBuffer()
      {
        final String strMethodName = "dequeueOutputBuffer";
        int eQueueResult = eQueueResultFailed;
        if ((m_bStarted) && (m_codec != null))
          {
            try
              { 
                // A new BufferInfo is filled by the codec for each call.
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                
                // Try to get a buffer
                int nIndex = m_codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USECS);
                if (nIndex >= 0) 
                  {
                    logD(strMethodName, "codec.dequeueOutputBuffer({0}) returned-> size:{1} ofst:{2} ts:{3}", 
                        TIMEOUT_USECS, bufferInfo.size, bufferInfo.offset, bufferInfo.presentationTimeUs);
                    final ByteBuffer buffer = m_codec.getOutputBuffer(nIndex);
                    logD(strMethodName, "codec.getOutputBuffer({0}) = {1}", nIndex, buffer);
                    
                    logD(strMethodName, "Calling native.handleOutputBuffer({0})", nIndex);
                    // Native code must finish with the buffer during this call, because
                    // releaseOutputBuffer below returns it to the codec.
                    handleOutputBuffer(buffer, bufferInfo);
                    
                    logD(strMethodName, "Calling codec.releaseOutputBuffer({0})", nIndex);
                    // Rendering is false since output goes back to native code, not to a surface.
                    m_codec.releaseOutputBuffer(nIndex, false);//render false (this is an encoder)
                    eQueueResult = eQueueResultQueued;
                  } 
                else if (nIndex == MediaCodec.INFO_TRY_AGAIN_LATER) 
                  {
                    logD(strMethodName, "INFO_TRY_AGAIN_LATER");
                    // No encoded data within the timeout; the caller may retry.
                    eQueueResult = eQueueResultBusy;
                  } 
                else if (nIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
                  {
                    logD(strMethodName, "INFO_OUTPUT_BUFFERS_CHANGED");
                    eQueueResult = eQueueResultChanged;
                  }
                else if (nIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) // media format changed
                  {
                    logD(strMethodName, "INFO_OUTPUT_FORMAT_CHANGED");
                    eQueueResult = eQueueResultChanged;
                    VideoMediaFormat format = new VideoMediaFormat(m_codec.getOutputFormat());
                    // Only a format that differs in size or crop is logged and stored, so repeated
                    // identical notifications stay quiet.
                    if ((m_outputFormat == null) || (!m_outputFormat.Equals(format)))
                      {
                        log.logW(strMethodName, "INFO_OUTPUT_FORMAT_CHANGED: {0}", format);
                        m_outputFormat = format;
                      }
                  } 
                else log.logE(strMethodName, "error:{0}", nIndex);
              } 
            catch (Throwable e) 
              {
                // Exceptions from the codec or from native code become the failed result.
                log.logE(strMethodName, "dequeueOutputBuffer", e);
                eQueueResult = eQueueResultFailed;
              }
          } 
        else if (!m_bStarted) 
          {
            log.logE(strMethodName, "Not started!");
            eQueueResult = eQueueResultFailed;
          } 
        else
          {
            log.logE(strMethodName, "No codec set!");
            eQueueResult = eQueueResultFailed;
          }
        return eQueueResult;
      }
    
      /**
       * Raw MediaFormat key strings, written into the format by start.
       */
      private static final String KEY_LEVEL = "level";
      private static final String KEY_SLICE_SIZE = "slice-size";
      private static final String KEY_STRIDE = "stride";
      private static final String KEY_SLICE_HEIGHT = "slice-height";
      
      /**
       * Result codes returned by both dequeue methods: 0 queued, 1 buffers or format changed, 2
       * busy, -1 failed.
       */
      private static final int eQueueResultChanged = 1;
      private static final int eQueueResultBusy    = 2;//INFO_TRY_AGAIN_LATER
      private static final int eQueueResultFailed = -1;
      private static final int eQueueResultQueued  = 0;
  
    /**
     * Implemented natively; nothing in this class calls it.
     */
    public native void setVideoDecoder(VideoDecoder vdec);
    
    /**
     * The middle argument receives the format string passed to the constructor.
     */
    private native void createNativeObject(int nVideoCodecType, String strFormatDriver, String strDriver);
    /**
     * Runs from the static initializer, before any instance exists.
     */
    private static native void initIDs();
    
    /**
     * Set only on platform 3, in start.
     */
    private static final String KEY_PREPEND_SPS_PPS_TO_IDR = "prepend-sps-pps-to-idr-frames";

    /**
     * Debug messages go out through logW, so when enabled they get the time stamp of warning
     * output.
     */
    private void logD(String strMethodName, String strMessage, Object... objParams)
      {
        if (ENABLE_DEBUG_LOGS)
            log.logW(strMethodName, strMessage, objParams);//time-stamped
      }

    /**
     * While false, every logD call is dropped, including those on the per-buffer paths.
     */
    private static final boolean ENABLE_DEBUG_LOGS = false;//enables the debug output of logD
  }

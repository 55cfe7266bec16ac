/*
 * Holds a video frame's full size, its crop rectangle and its color format, either read from a
 * MediaCodec MediaFormat or left at defaults. The crop keys are read with fallbacks, so a missing
 * rectangle covers the whole frame. Instances can be copied and reset through Assign, and are
 * compared by size and crop only. The crop helpers derive the visible size from inclusive right
 * and bottom edges, and can shrink it to an alignment.
 */
package com.jaltatia.clientservices.media.codec;

import android.media.MediaFormat;

@SuppressWarnings("deprecation")
public class VideoMediaFormat
  {
    /** MediaFormat - null unless taken directly from a MediaCodec */
    public MediaFormat m_format = null;
    
    /**
     * Crop edges are inclusive pixel indices, so right is width-1 for an uncropped frame.
     */
    public int m_nWidth = 0;
    public int m_nHeight = 0;
    public int m_nLeft = 0;
    public int m_nTop = 0;
    public int m_nRight = 0;
    public int m_nBottom = 0;  
    public int m_nColor = 0;  
    
    /** constructor */
    public VideoMediaFormat()
      {
      }
    
    /** constructor (from a MediaCodec output format) */
    public VideoMediaFormat(MediaFormat format)
      {
        // Must be assigned first, because getInteger reads from it; with a null format every field
        // takes its default, giving width 1, height 1 and a crop rectangle of 0..0.
        m_format = format;
        m_nWidth  = getInteger(MediaFormat.KEY_WIDTH,  1);
        m_nHeight = getInteger(MediaFormat.KEY_HEIGHT, 1);
        m_nLeft = getInteger(KEY_CROP_LEFT,   0);  
        m_nTop = getInteger(KEY_CROP_TOP,    0);  
        // The defaults depend on the width and height read just above, so without crop keys the
        // rectangle spans the whole frame.
        m_nRight = getInteger(KEY_CROP_RIGHT,  m_nWidth - 1);
        m_nBottom = getInteger(KEY_CROP_BOTTOM, m_nHeight - 1);
        m_nColor = getInteger(MediaFormat.KEY_COLOR_FORMAT, 0);
      }
    
    /** copy constructor */
    public VideoMediaFormat(VideoMediaFormat format)
      {
        Assign(format);
      }
    
    /** Reset */
    public void Reset()
      {
        // A freshly built default object has all fields zero and a null m_format, so Reset leaves
        // the format invalid.
        VideoMediaFormat format = new VideoMediaFormat();
        Assign(format);
      }
    
    /** Assign */
    public void Assign(VideoMediaFormat format)
      {
        // The copy shares the source's MediaFormat object.
        m_format = format.m_format;
        m_nWidth  = format.m_nWidth;
        m_nHeight = format.m_nHeight;
        m_nLeft = format.m_nLeft;  
        m_nTop = format.m_nTop;  
        m_nRight = format.m_nRight;
        m_nBottom = format.m_nBottom;
        m_nColor = format.m_nColor;
      }
    
    /**
     * Equals - we ignore format color (differs from MediaFormat), and m_format
     */
    public boolean Equals(VideoMediaFormat format)
      {
        return 
               (format != null)
           &&  (m_nWidth  == format.m_nWidth)
           &&  (m_nHeight == format.m_nHeight)
           &&  (m_nLeft == format.m_nLeft)
           &&  (m_nTop == format.m_nTop)
           &&  (m_nRight == format.m_nRight)
           &&  (m_nBottom == format.m_nBottom);
      }

    /** IsValid */
    public boolean IsValid()
      {
        // Zero width or height means the object was never filled; the MediaFormat constructor
        // never yields zero unless the keys hold zero.
        return (m_nWidth != 0) && (m_nHeight != 0);  
      }

    /** IsCropped */
    public boolean IsCropped()
      {
        // Example: a 1920x1088 frame with bottom 1079 counts as cropped, while the full rectangle
        // 0..1919 by 0..1087 does not.
        return IsValid() && !((m_nLeft == 0) && (m_nTop == 0) && (m_nRight == (m_nWidth-1)) && (m_nBottom == (m_nHeight-1)));  
      }

    /** CroppedWidth */
    public int CroppedWidth()
      {
        // Both edges are inclusive, hence the +1: left 0 and right 1919 give 1920.
        return 1 + m_nRight - m_nLeft;  
      }

    /** CroppedHeight */
    public int CroppedHeight()
      {
        return 1 + m_nBottom - m_nTop;  
      }
    
    /** ForceAlign - shrink the crop rectangle so its width and height are multiples of nAlignment */
    public void ForceAlign(int nAlignment)
      {
        // Example: with alignment 32, a crop height of 1080 gives 1080%32 = 24, so bottom drops
        // from 1079 to 1055 and the height becomes 1056; an alignment of 0 throws
        // ArithmeticException.
        m_nRight  -= CroppedWidth()  % nAlignment;  
        m_nBottom -= CroppedHeight() % nAlignment;  
      }
    
    /** toString */
    @Override
    public String toString()
      {
        StringBuilder sb = new StringBuilder();
        // When a MediaFormat is held, its own text is used and the computed crop fields are not
        // printed.
        if (m_format != null)
          {
            sb.append(m_format.toString());
          }
        else
          {
            sb.append(m_nWidth).append("x").append(m_nHeight);  
            sb.append(" (L:").append(m_nLeft  );  
            sb.append(" T:") .append(m_nTop   );
            sb.append(" R:") .append(m_nRight );  
            sb.append(" B:") .append(m_nBottom);
            sb.append(" = ").append(CroppedWidth()).append("x").append(CroppedHeight()).append(")");
            sb.append(" color:").append(VideoCodecInfo.ColorToString(m_nColor));
          }
        return sb.toString();  
      }

    //Utils
    private int getInteger(String strName, int nDefault) 
      {
        // Returns the default both when there is no format and when the key is absent.
        return (m_format != null) && m_format.containsKey(strName)? m_format.getInteger(strName) : nDefault;
      }
    
    /**
     * Raw crop key strings as they appear in MediaCodec output formats.
     */
    private static final String KEY_CROP_LEFT   = "crop-left";  
    private static final String KEY_CROP_TOP    = "crop-top";
    private static final String KEY_CROP_RIGHT  = "crop-right";
    private static final String KEY_CROP_BOTTOM = "crop-bottom";
  }

package com.jaltatia.clientservices.media.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecInfo.VideoCapabilities;
import android.media.MediaCodecList;
import android.text.TextUtils;

import com.jaltatia.clientservices.media.LogLevel;
import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to retrieve information and properties of a Video Codec.
 */
public class VideoCodecInfo {
	/** TI-YUV420PackedSemiPlanar (NV12) */
	static final int COLOR_FORMAT_NV12		   = 0x7F000100;
	/** YUV420SemiPlanar */
	static final int COLOR_FORMAT_NV12_OR_NV21 = 21;
	/** YUV420Planar */
	static final int COLOR_FORMAT_I420_OR_YV12 = 19;
	/** Surface */
	static final int COLOR_FORMAT_SURFACE	   = 0x7F000789;
	/** YUV420Flexible */
	static final int COLOR_FORMAT_FLEXIBLE	   = 0x7F420888;
	
	/** "video/hevc" */
	static final String H265_MIME_TYPE = "video/hevc";
	/** "video/avc" */
	static final String H264_MIME_TYPE = "video/avc";
	/** "video/3gpp" */
	static final String H263_MIME_TYPE = "video/3gpp";
	/** "video/x-vnd.on2.vp8" */
	static final String VP8_MIME_TYPE = "video/x-vnd.on2.vp8";
	
	/**
	 * This is set once in the static initializer and never changes afterwards.
	 */
	private static boolean s_bHasLibMediaNdk = false;
	private static MediaCodecList s_MediaCodecList = null;
	/**
	 * This list is filled once, in the static initializer, and only read afterwards.
	 */
	private static ArrayList<MediaCodecInfo> s_MediaCodecInfoList = new ArrayList<>();
	private static Map s_FormatToVideoCodecInfoMap = new HashMap<>();
	private static boolean s_bLoggedOnce = false;
	
	private boolean m_bEncoder = false;
	private String m_strFormat = "";
	private String m_strName = "";
	private MediaCodecInfo m_info = null;
	private CodecCapabilities m_CodecCaps = null;
	private VideoCapabilities m_VideoCaps = null;
	
	private static final Logger log = Logger.getInstance(VideoCodecInfo.class);
	
	static {
		// loadLibrary signals failure with UnsatisfiedLinkError, an Error and not an Exception, so
		// Throwable must be caught here.
		try {
			System.loadLibrary("mediandk");
			s_bHasLibMediaNdk = true;
		} catch (Throwable e) {
			s_bHasLibMediaNdk = false;
		}
		
		// If enumeration throws, the list stays empty or partial, and every later lookup finds no
		// codec.
		try {
			s_MediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
			if (null != s_MediaCodecList) {
				s_MediaCodecInfoList.addAll(Arrays.asList(s_MediaCodecList.getCodecInfos()));
			}
			// Fall back to the legacy API if the list is empty.
			if (s_MediaCodecInfoList.isEmpty()) {
				int nCodecCount = MediaCodecList.getCodecCount();
				for (int nCodec = 0; nCodec < nCodecCount; ++nCodec) {
					s_MediaCodecInfoList.add(MediaCodecList.getCodecInfoAt(nCodec));
				}
			}
		} catch (Exception ex) {
			// Do nothing
		}
		// This runs last so the native side receives the settled value of s_bHasLibMediaNdk. It is
		// called even if codec enumeration failed.
		initIDs(s_bHasLibMediaNdk);
	}
	
	/**
	 * Constructor
	 * @param bEncoder True for getting an encoder.
	 * @param strFormat Format (e.g. "video/avc")
	 * @param info MediaCodecInfo object.
	 */
	public VideoCodecInfo(boolean bEncoder, String strFormat, MediaCodecInfo info) {
		this.m_bEncoder = bEncoder;
		this.m_strFormat = strFormat;
		this.m_info = info;
		// An empty name makes createCodec() create the codec by type instead of by name.
		this.m_strName = (null != info) ? info.getName() : "";
		this.m_CodecCaps = this.m_info.getCapabilitiesForType(this.m_strFormat);
		// Codecs that are not video report no video capabilities. In that case every width,
		// height, bitrate and fps check returns false or -1.
		this.m_VideoCaps = (null != this.m_CodecCaps) 
			? this.m_CodecCaps.getVideoCapabilities() : null;
	}
	
	/**
	 * If libmediandk.so is available.
	 * @return True if MediaNDK is available
	 */
	public static boolean HasLibMediaNdk() {
		return s_bHasLibMediaNdk;
	}
	
	/**
	 * Get the name of the codec driver for the desired format.
	 * @param bEncoder True for getting an encoder.
	 * @param strFormat Format (e.g. "video/avc")
	 * @param objTestFunction Customized filter function.
	 * @return Name of the driver
	 */
	public static String getDriverForFormat(boolean bEncoder, String strFormat, 
		Object objTestFunction) {
		String strResult = "";
		VideoCodecInfo videoCodecInfo = 
			findCodecInfoForFormat(bEncoder, strFormat, objTestFunction);
		if (null != videoCodecInfo) {
			strResult = videoCodecInfo.getName();
			log.logD("getDriverForFormat", "driver=''{0}''", strResult);
		}
		return strResult;
	}
	
	/**
	 * Retrieve the previously found codec info for the desired format.
	 * @param bEncoder True for getting an encoder.
	 * @param strFormat Format (e.g. "video/avc")
	 * @return VideoCodecInfo object if one is cached, NULL otherwise.
	 */
	public static VideoCodecInfo getCodecInfoForFormat(boolean bEncoder, 
		String strFormat) {
		return VideoCodecInfo.findCodecInfoForFormat(bEncoder, strFormat, null);
	}
	
	/**
	 * Find a codec info for the desired format. Results are cached per format.
	 * @param bEncoder True for getting an encoder.
	 * @param strFormat Format (e.g. "video/avc")
	 * @param objTestFunction Customized filter function.
	 * @return VideoCodecInfo object if a codec was found, NULL otherwise.
	 */
	public static VideoCodecInfo findCodecInfoForFormat(boolean bEncoder, 
		String strFormat, Object objTestFunction) {
		VideoCodecInfo videoCodecInfo = null;
		logCodecsOnce();
		// Encoder and decoder results are cached separately, e.g. "enc.video/avc" and
		// "dec.video/avc". The key keeps the caller's spelling while type matching ignores case,
		// so "VIDEO/AVC" and "video/avc" get separate entries.
		String strKey = (bEncoder ? "enc." : "dec.") + strFormat;
		Object value = s_FormatToVideoCodecInfoMap.get(strKey);
		// A cached entry is returned without consulting objTestFunction, so a different filter for
		// the same key gets the codec chosen by the first successful search.
		if (value instanceof VideoCodecInfo) {
			videoCodecInfo = (VideoCodecInfo)value;
			log.logD("findCodecInfoForFormat", 
				"driver=''{0}''", videoCodecInfo.getName());
		} else if (objTestFunction instanceof PredicateVideoCodecInfo) {
			log.logD("findCodecInfoForFormat", 
				"Searching for {0} format: {1}", 
				(bEncoder ? "encoder" : "decoder"), strFormat);
			videoCodecInfo = findCodec(bEncoder, strFormat, objTestFunction);
			if (null != videoCodecInfo) {
				log.logD("findCodecInfoForFormat", 
					"driver=''{0}''", videoCodecInfo.getName());
				// Only successful results are stored. Nothing in this class removes entries, so a
				// cached codec stays for the life of the process.
				s_FormatToVideoCodecInfoMap.put(strKey, videoCodecInfo);
			} else {
				log.logE("findCodecInfoForFormat", 
					"Format not supported: {0}", strFormat);
			}
		}
		return videoCodecInfo;
	}
	
	/** Log once. */
	private static void logCodecsOnce() {
		if (!s_bLoggedOnce && Logger.isAtLeastLogLevel(LogLevel.DEBUG)) {
			// The flag is set before the loop, so the dump runs at most once even if logging
			// throws part way through.
			s_bLoggedOnce = true;
			for (MediaCodecInfo info : s_MediaCodecInfoList) {
				String[] strSupportedTypes = info.getSupportedTypes();
				for (String strType : strSupportedTypes) {
					VideoCodecInfo videoCodecInfo = new VideoCodecInfo(
						info.isEncoder(), strType, info);
					videoCodecInfo.log();
				}
			}
		}
	}
	
	/** Search the codec list for a codec accepted by the filter function. */
	static VideoCodecInfo findCodec(boolean bEncoder, 
		String strFormat, Object objTestFunction) {
		VideoCodecInfo videoCodecInfo = null;
		try {
			if (objTestFunction instanceof PredicateVideoCodecInfo) {
				PredicateVideoCodecInfo tester = 
					(PredicateVideoCodecInfo)objTestFunction;
				for (MediaCodecInfo info : s_MediaCodecInfoList) {
					// Codecs of the other direction are skipped before their types are examined.
					if (bEncoder != info.isEncoder()) {
						continue;
					}
					String[] strSupportedTypes = info.getSupportedTypes();
					for (String strType : strSupportedTypes) {
						if (strType.equalsIgnoreCase(strFormat)) {
							// The stored format is the caller's strFormat, not the codec's own
							// spelling of the type, so isH264() and the other checks compare
							// against what the caller passed.
							VideoCodecInfo tmpVideoCodecInfo = new VideoCodecInfo(
								bEncoder, strFormat, info);
							// The first accepted codec in list order is the result.
							if (tester.test(tmpVideoCodecInfo)) {
								log.logD("findCodec", 
									"format ''{0}'' supported by codec", strFormat);
								tmpVideoCodecInfo.log();
								return tmpVideoCodecInfo;
							}
						}
					}
				}
			}			
		} catch (Throwable e) {
			log.logE("findCodec", "Format not supported: {0}", strFormat, e);
		}
		return videoCodecInfo;
	}
	
	/**
	 * Log the encode or decode features matching the given format.
	 * @param bEncoder True for encoder, False for decoder
	 * @param strFormat Format (e.g. "video/avc")
	 */
	public static void logCodecs(boolean bEncoder, String strFormat) {
		try {
			for (MediaCodecInfo info : s_MediaCodecInfoList) {
				if (bEncoder != info.isEncoder()) {
					continue;
				}
				String[] strSupportedTypes = info.getSupportedTypes();
				for (String strType : strSupportedTypes) {
					// Every codec listing the type is logged, not just the first one.
					if (strType.equalsIgnoreCase(strFormat)) {
						VideoCodecInfo videoCodecInfo = new VideoCodecInfo(
							bEncoder, strFormat, info);
						videoCodecInfo.log();
					}
				}
			}
		} catch (Throwable e) {
			// Do nothing
		}
	}
	
	/** Find a codec accepted by the filter function and create it. */
	static MediaCodec createCodec(boolean bEncoder, 
		String strFormat, PredicateVideoCodecInfo tester) {
		// Returns null when no codec passes the tester or creation fails. This search bypasses the
		// per-format cache.
		MediaCodec codec = null;
		VideoCodecInfo videoCodecInfo = 
			findCodec(bEncoder, strFormat, tester);
		if (null != videoCodecInfo) {
			codec = videoCodecInfo.createCodec();
		}
		return codec;
	}
	
	/**
	 * Create the codec by name, or by type if no name is known.
	 * @return MediaCodec to be used directly or null otherwise.
	 */
	public MediaCodec createCodec() {
		MediaCodec codec = null;
		try {
			// Creation by name selects exactly the codec that passed the filter. Creation by type
			// leaves the choice to the platform.
			if (!m_strName.equals("")) {
				codec = MediaCodec.createByCodecName(m_strName);
			} else {
				// Fall back to creating by type
				if (m_bEncoder) {
					codec = MediaCodec.createEncoderByType(m_strFormat);
				} else {
					codec = MediaCodec.createDecoderByType(m_strFormat);
				}
			}
			if (null != codec) {
				log.logI("createCodec", 
					"Created {0} ''{1}'' for type: {2}", 
					m_bEncoder ? "encoder" : "decoder", 
					m_strName, m_strFormat);
			} else {
				log.logE("createCodec", 
					"Can not create {0} ''{1}'' for type: {2}", 
					m_bEncoder ? "encoder" : "decoder", 
					m_strName, m_strFormat);
			}
		} catch (Throwable e) {
			log.logE("createCodec", 
				"Can not create {0} ''{1}'' for type: {2}", 
				m_bEncoder ? "encoder" : "decoder", 
				m_strName, m_strFormat, e);
		}
		return codec;
	}
	
	/**
	 * Compare two VideoCodecInfo objects profile/level.
	 * @param other Other VideoCodecInfo object.
	 * @return Negative, zero or positive value
	 */
	public int compareTo(VideoCodecInfo other) {
		// Formats are ordered by string first. Only two H.264 infos are ranked further: High
		// profile support wins, then the higher maximum High level. If neither supports High, the
		// names decide. Two High codecs with equal maximum levels compare as 0.
		int iResult = this.m_strFormat.compareTo(other.m_strFormat);
		if (iResult == 0 && this.isH264()) {
			boolean bState1 = this.supportsProfile(
				MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
			boolean bState2 = other.supportsProfile(
				MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
			if (bState1 && !bState2) {
				iResult = 1;
			} else if (!bState1 && bState2) {
				iResult = -1;
			} else if (bState1 && bState2) {
				int nMaxLevelArg1 = this.getMaxLevel(
					MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
				int nMaxLevelArg2 = other.getMaxLevel(
					MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
				if (nMaxLevelArg1 > nMaxLevelArg2) {
					iResult = 1;
				} else if (nMaxLevelArg1 < nMaxLevelArg2) {
					iResult = -1;
				}
			} else {
				iResult = this.getName().compareTo(other.getName());
			}
		}
		return iResult;
	}
	
	/** Get the name of the VideoCodecInfo. */
	public String getName() {
		return this.m_strName;
	}
	
	/** Check if this VideoCodecInfo belongs to an encoder. */
	public boolean isEncoder() {
		return this.m_bEncoder;
	}
	
	/** Retrieve the configured format. */
	public String getFormat() {
		return this.m_strFormat;
	}
	
	/** Check if the format is H265/HEVC. */
	public boolean isH265() {
		return this.m_strFormat.equals(VideoCodecInfo.H265_MIME_TYPE);
	}
	
	/** Check if the format is H264/AVC. */
	public boolean isH264() {
		return this.m_strFormat.equals(VideoCodecInfo.H264_MIME_TYPE);
	}
	
	/** Check if the format is H263. */
	public boolean isH263() {
		return this.m_strFormat.equals(VideoCodecInfo.H263_MIME_TYPE);
	}
	
	/** Check if the format is VP8. */
	public boolean isVP8() {
		return this.m_strFormat.equals(VideoCodecInfo.VP8_MIME_TYPE);
	}
	
	/**
	 * Check if the given codec profile is supported
	 * @param nProfile MediaCodecInfo.CodecProfileLevel profile value
	 * @return True if profile is supported
	 */
	public boolean supportsProfile(int nProfile) {
		if (null != this.m_CodecCaps) {
			for (CodecProfileLevel profileLevel 
				: this.m_CodecCaps.profileLevels) {
				if (profileLevel.profile == nProfile) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Check if the given codec level is supported
	 * @param nLevel MediaCodecInfo.CodecProfileLevel level value
	 * @return Value < 0 if not supported, otherwise profile number
	 */
	public int supportsLevel(int nLevel) {
		// Only entries whose level equals nLevel exactly count. Of those, the numerically largest
		// profile value is returned, or -1 if none match.
		int nResult = -1;
		if (null != this.m_CodecCaps) {
			for (CodecProfileLevel profileLevel 
				: this.m_CodecCaps.profileLevels) {
				if (profileLevel.profile >= nResult && 
					profileLevel.level == nLevel) {
					nResult = profileLevel.profile;
				}
			}
		}
		return nResult;
	}
	
	/**
	 * Check if the given codec profile AND level is supported
	 * @param nProfile MediaCodecInfo.CodecProfileLevel profile value
	 * @param nLevel Requested Level.
	 * @return True if profile AND level are supported
	 */
	public boolean supportsProfileAndLevel(int nProfile, int nLevel) {
		if (null != this.m_CodecCaps) {
			for (CodecProfileLevel profileLevel 
				: this.m_CodecCaps.profileLevels) {
				// AVC level constants increase with the level, so any entry at or above the
				// requested level satisfies the check.
				if (profileLevel.profile == nProfile && 
					profileLevel.level >= nLevel) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Return the highest profile that supports the requested level.
	 * @param nRequestedProfile The desired profile.
	 * @param nRequestedLevel The desired level.
	 * @return Highest matching profile, or the requested profile if none found.
	 */
	public int getMaxProfileForLevel(int nRequestedProfile, int nRequestedLevel) {
		int nSupportedProfile = nRequestedProfile;
		if (null != this.m_CodecCaps) {
			int nMaxProfile = -1;
			for (CodecProfileLevel profileLevel 
				: this.m_CodecCaps.profileLevels) {
				// The level must match exactly. If no entry matches, the requested profile is
				// returned unchanged rather than -1.
				if (profileLevel.level == nRequestedLevel && 
					profileLevel.profile >= nMaxProfile) {
					nMaxProfile = profileLevel.profile;
					nSupportedProfile = profileLevel.profile;
				}
			}
		}
		return nSupportedProfile;
	}
	
	/** Return the highest supported profile, or -1 if none found. */
	public int getMaxProfile() {
		int nMaxProfile = -1;
		if (null != this.m_CodecCaps) {
			for (CodecProfileLevel profileLevel 
				: this.m_CodecCaps.profileLevels) {
				if (profileLevel.profile > nMaxProfile) {
					nMaxProfile = profileLevel.profile;
				}
			}
		}
		return nMaxProfile;
	}
	
	/**
	 * Return the highest level available for a specific profile.
	 * @param nProfile The desired profile.
	 * @return Highest level or -1 if none found.
	 */
	public int getMaxLevel(int nProfile) {
		int nMaxLevel = -1;
		if (null != this.m_CodecCaps) {
			for (CodecProfileLevel profileLevel 
				: this.m_CodecCaps.profileLevels) {
				if (profileLevel.profile == nProfile && 
					profileLevel.level > nMaxLevel) {
					nMaxLevel = profileLevel.level;
				}
			}
		}
		return nMaxLevel;
	}
	
	/**
	 * Check if a specific color format is supported.
	 * @param nColor Requested color value.
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsColor(int nColor) {
		boolean bResult = false;
		if (null != this.m_CodecCaps) {
			for (int nColorFormat : this.m_CodecCaps.colorFormats) {
				if (nColorFormat == nColor) {
					bResult = true;
					break;
				}
			}
		}
		return bResult;
	}
	
	/**
	 * Check if a specific bitrate is supported.
	 * @param nBPS Requested bitrate to check.
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsBps(int nBPS) {
		boolean bResult = false;
		if (null != this.m_VideoCaps) {
			// The bitrate range check is inclusive at both ends.
			bResult = this.m_VideoCaps.getBitrateRange().contains(nBPS);
		}
		return bResult;
	}
	
	/**
	 * Check if a specific frame rate is supported.
	 * @param nFPS Requested fps value to check.
	 * @return true if supported, false otherwise.
	 */
	public boolean supportsFps(int nFPS) {
		boolean bResult = false;
		if (null != this.m_VideoCaps) {
			bResult = this.m_VideoCaps.getSupportedFrameRates().contains(nFPS);
		}
		return bResult;
	}
	
	/**
	 * Retrieve the closest supported color format.
	 * @param nRequested Requested color format.
	 * @return Closest color format or -1 if none found.
	 */
	public int getSupportedColorFormat(int nRequested) {
		int nResult = -1;
		if (this.supportsColor(nRequested)) {
			nResult = nRequested;
		} else if (COLOR_FORMAT_NV12 == nRequested 
			&& this.supportsColor(COLOR_FORMAT_NV12_OR_NV21)) {
			nResult = COLOR_FORMAT_NV12_OR_NV21;
		} else if (COLOR_FORMAT_NV12_OR_NV21 == nRequested 
			&& this.supportsColor(COLOR_FORMAT_NV12)) {
			nResult = COLOR_FORMAT_NV12;
		} else if (null != this.m_CodecCaps 
			&& this.m_CodecCaps.colorFormats.length > 0) {
			nResult = this.m_CodecCaps.colorFormats[0];
		}
		return nResult;
	}
	
	/**
	 * Retrieve the closest supported width.
	 * @param nRequested Requested width.
	 * @return Closest supported width (round up) or -1 if none found.
	 */
	public int getSupportedWidth(int nRequested) {
		int nResult = -1;
		if (this.supportsWidth(nRequested)) {
			nResult = nRequested;
		} else if (null != this.m_VideoCaps) {
			int nWidthAlignment = this.getWidthAlignment();
			// Rounds up to the next multiple of the alignment, e.g. 1000 with alignment 16 gives
			// 63 blocks, which is 1008. Only this one candidate is tried; if it falls outside the
			// supported range the result is -1.
			int nWidthBlocks = 
				(nRequested + nWidthAlignment - 1) / nWidthAlignment;
			if (this.supportsWidth(nWidthBlocks * nWidthAlignment)) {
				nResult = nWidthBlocks * nWidthAlignment;
			}
		}
		return nResult;
	}
	
	/**
	 * Retrieve the closest supported height.
	 * @param nRequested Requested height.
	 * @return Closest supported height (round up) or -1 if none found.
	 */
	public int getSupportedHeight(int nRequested) {
		int nResult = -1;
		if (this.supportsHeight(nRequested)) {
			nResult = nRequested;
		} else if (null != this.m_VideoCaps) {
			int nHeightAlignment = this.getHeightAlignment();
			// Rounds up the same way, e.g. 718 with alignment 16 gives 45 blocks, which is 720.
			int nHeightBlocks = 
				(nRequested + nHeightAlignment - 1) / nHeightAlignment;
			if (this.supportsHeight(nHeightBlocks * nHeightAlignment)) {
				nResult = nHeightBlocks * nHeightAlignment;
			}
		}
		return nResult;
	}
	
	/**
	 * Determine if a requested width is supported.
	 * @param nWidth Requested width to check.
	 * @return True if width is supported.
	 */
	public boolean supportsWidth(int nWidth) {
		boolean bResult = false;
		if (null != this.m_VideoCaps) {
			// A width off the alignment is rejected before the range is even consulted.
			if (nWidth % this.getWidthAlignment() == 0) {
				bResult = this.m_VideoCaps.getSupportedWidths().contains(nWidth);
			}
		}
		return bResult;
	}
	
	/**
	 * Determine if a requested height is supported.
	 * @param nHeight Requested height to check.
	 * @return True if height is supported.
	 */
	public boolean supportsHeight(int nHeight) {
		boolean bResult = false;
		if (null != this.m_VideoCaps) {
			// A height off the alignment is rejected before the range is checked.
			if (nHeight % this.getHeightAlignment() == 0) {
				bResult = this.m_VideoCaps.getSupportedHeights().contains(nHeight);
			}
		}
		return bResult;
	}
	
	/**
	 * Retrieve the width alignment required for the codec used.
	 * @return Number to be used in %-division.
	 */	
	public int getWidthAlignment() {
		// IsVantagePlatform2() forces 32 regardless of what the codec reports. Otherwise the
		// codec's own value is used. Either result is then raised to at least 16 for H.264, e.g. a
		// reported 2 becomes 16, while 32 stays 32.
		int nResult = 2; // Use a safe default if alignment values are not available.
		if (MediaServicesInstance.IsVantagePlatform2()) {
			nResult = 32;
		} else if (null != this.m_VideoCaps) {
			nResult = this.m_VideoCaps.getWidthAlignment();
		}
		// H.264 uses at least 16
		if (nResult < 16 && 
			VideoCodecInfo.H264_MIME_TYPE.equals(this.m_CodecCaps.getMimeType())) {
			nResult = 16;
		}
		return nResult;
	}
	
	/**
	 * Retrieve the height alignment required for the codec used.
	 * @return Number to be used in %-division.
	 */
	public int getHeightAlignment() {
		// The priority is the same as for width: the platform value, then the codec value, then
		// the H.264 minimum of 16.
		int nResult = 2; // Use a safe default if alignment values are not available.
		if (MediaServicesInstance.IsVantagePlatform2()) {
			nResult = 32;
		} else if (null != this.m_VideoCaps) {
			nResult = this.m_VideoCaps.getHeightAlignment();
		}
		// H.264 uses at least 16
		if (nResult < 16 && 
			VideoCodecInfo.H264_MIME_TYPE.equals(this.m_CodecCaps.getMimeType())) {
			nResult = 16;
		}
		return nResult;
	}
	
	/** Log the capabilities of this codec. */
	public void log() {
		// The level is checked first so no capability strings are built when INFO logging is off.
		if (Logger.isAtLeastLogLevel(LogLevel.INFO)) {
			try {
				log.logI("log", "{0} supports:[{1}]", 
					this.getName(), TextUtils.join(",", this.m_info.getSupportedTypes()));
				if (null != this.m_CodecCaps) {
					log.logI("log", "{0} mime-type:''{1}'' default: {2}", 
						this.getName(), 
						this.m_CodecCaps.getMimeType(), this.m_strFormat);
					if (null != this.m_VideoCaps) {
						log.logI("log", 
							"{0} bps: {1}, fps: {2}, width: {3}, " 
							+ "align: {4}, height: {5}, align: {6}", 
							this.getName(), 
							this.m_VideoCaps.getBitrateRange().toString(),
							this.m_VideoCaps.getSupportedFrameRates().toString(), 
							this.m_VideoCaps.getSupportedWidths().toString(),
							this.m_VideoCaps.getWidthAlignment(), 
							this.m_VideoCaps.getSupportedHeights().toString(), 
							this.m_VideoCaps.getHeightAlignment());
					}
					StringBuilder sb = new StringBuilder();
					int k = 0;
					// Consecutive entries with the same profile are printed on one line with all
					// their levels. Entries of one profile that are not adjacent produce separate
					// lines.
					while (k < this.m_CodecCaps.profileLevels.length) {
						sb.append("profile:").append(
							AvcProfileToString(
							this.m_CodecCaps.profileLevels[k].profile));
						sb.append(" [");
						boolean bFirst = true;
						final int prevProfile = this.m_CodecCaps.profileLevels[k].profile;
						// The do-while emits at least one level and advances k for every entry, so
						// the outer loop always ends.
						do {
							if (!bFirst) {
								sb.append(", ");
							}
							sb.append(
								AvcLevelToString(
								this.m_CodecCaps.profileLevels[k].level));
							bFirst = false;
						} while (++k < this.m_CodecCaps.profileLevels.length
							&& prevProfile == this.m_CodecCaps.profileLevels[k].profile);
						sb.append("]");
						log.logI("log", "{0} {1}", this.getName(), sb);
						// The builder is cleared so it can be reused for the color format list
						// below.
						sb.setLength(0);
					}
					boolean bFirst = true;
					for (int nID : this.m_CodecCaps.colorFormats) {
						if (!bFirst) {
							sb.append(", ");
						}
						sb.append(ColorToString(nID));
						sb.append("=").append(nID);
						bFirst = false;
					}
					log.logI("log", "{0} color formats: [{1}]", this.getName(), sb);
				}
			} catch (Throwable e) {
				// Do nothing
			}
		}
	}
	
	/**
	 * Get the String representation of an H.264 profile.
	 * @param nProfile MediaCodecInfo.CodecProfileLevel.AVCProfile*
	 * @return The name of the H.264 profile as string
	 */
	public static String AvcProfileToString(int nProfile) {
		String strResult;
		switch (nProfile) {
			case CodecProfileLevel.AVCProfileBaseline:
				strResult = "Baseline";
				break;
			case CodecProfileLevel.AVCProfileConstrainedBaseline:
				strResult = "ConstrainedBaseline";
				break;
			case CodecProfileLevel.AVCProfileConstrainedHigh:
				strResult = "ConstrainedHigh";
				break;
			case CodecProfileLevel.AVCProfileExtended:
				strResult = "Extended";
				break;
			case CodecProfileLevel.AVCProfileHigh:
				strResult = "High";
				break;
			case CodecProfileLevel.AVCProfileHigh10:
				strResult = "High10";
				break;
			case CodecProfileLevel.AVCProfileHigh422:
				strResult = "High422";
				break;
			case CodecProfileLevel.AVCProfileHigh444:
				strResult = "High444";
				break;
			case CodecProfileLevel.AVCProfileMain:
				strResult = "Main";
				break;
			default:
				// Unknown values appear as 8-digit hex, e.g. 300 becomes "<unknown:0x0000012C>".
				strResult = "<unknown:" + String.format("0x%08X", nProfile) + ">";
		}
		return strResult;
	}
	
	/**
	 * Get the String representation of an H.264 level.
	 * @param nLevel MediaCodecInfo.CodecProfileLevel.AVCLevel*
	 * @return The name of the H.264 level as string
	 */
	public static String AvcLevelToString(int nLevel) {
		String strResult;
		switch (nLevel) {
			case CodecProfileLevel.AVCLevel1:
				strResult = "1";
				break;
			case CodecProfileLevel.AVCLevel1b:
				strResult = "1b";
				break;
			case CodecProfileLevel.AVCLevel11:
				strResult = "1.1";
				break;
			case CodecProfileLevel.AVCLevel12:
				strResult = "1.2";
				break;
			case CodecProfileLevel.AVCLevel13:
				strResult = "1.3";
				break;
			case CodecProfileLevel.AVCLevel2:
				strResult = "2";
				break;
			case CodecProfileLevel.AVCLevel21:
				strResult = "2.1";
				break;
			case CodecProfileLevel.AVCLevel22:
				strResult = "2.2";
				break;
			case CodecProfileLevel.AVCLevel3:
				strResult = "3";
				break;
			case CodecProfileLevel.AVCLevel31:
				strResult = "3.1";
				break;
			case CodecProfileLevel.AVCLevel32:
				strResult = "3.2";
				break;
			case CodecProfileLevel.AVCLevel4:
				strResult = "4";
				break;
			case CodecProfileLevel.AVCLevel41:
				strResult = "4.1";
				break;
			case CodecProfileLevel.AVCLevel42:
				strResult = "4.2";
				break;
			case CodecProfileLevel.AVCLevel5:
				strResult = "5";
				break;
			case CodecProfileLevel.AVCLevel51:
				strResult = "5.1";
				break;
			case CodecProfileLevel.AVCLevel52:
				strResult = "5.2";
				break;
			default:
				strResult = "<unknown:" + String.format("0x%08X", nLevel) + ">";
		}
		return strResult;
	}
	
	/**
	 * Get the String representation for a color format.
	 * @param nColor Color format.
	 * @return The name of the color format as string
	 */
	public static String ColorToString(int nColor) {
		String strResult;
		switch (nColor) {
			case 0x1: // CodecCapabilities.COLOR_FormatMonochrome
				strResult = "Monochrome";
				break;
			case 0x2: // CodecCapabilities.COLOR_Format8bitRGB332
				strResult = "8bitRGB332";
				break;
			case 0x3: // CodecCapabilities.COLOR_Format12bitRGB444
				strResult = "12bitRGB444";
				break;
			case 0x4: // CodecCapabilities.COLOR_Format16bitARGB4444
				strResult = "16bitARGB4444";
				break;
			case 0x5: // CodecCapabilities.COLOR_Format16bitARGB1555
				strResult = "16bitARGB1555";
				break;
			case 0x6: // CodecCapabilities.COLOR_Format16bitRGB565
				strResult = "16bitRGB565";
				break;
			case 0x7: // CodecCapabilities.COLOR_Format16bitBGR565
				strResult = "16bitBGR565";
				break;
			case 0x8: // CodecCapabilities.COLOR_Format18bitRGB666
				strResult = "18bitRGB666";
				break;
			case 0x9: // CodecCapabilities.COLOR_Format18bitARGB1665
				strResult = "18bitARGB1665";
				break;
			case 0xa: // CodecCapabilities.COLOR_Format19bitARGB1666
				strResult = "19bitARGB1666";
				break;
			case 0xb: // CodecCapabilities.COLOR_Format24bitRGB888
				strResult = "24bitRGB888";
				break;
			case 0xc: // CodecCapabilities.COLOR_Format24bitBGR888
				strResult = "24bitBGR888";
				break;
			case 0xd: // CodecCapabilities.COLOR_Format24bitARGB1887
				strResult = "24bitARGB1887";
				break;
			case 0xe: // CodecCapabilities.COLOR_Format25bitARGB1888
				strResult = "25bitARGB1888";
				break;
			case 0xf: // CodecCapabilities.COLOR_Format32bitBGRA8888
				strResult = "32bitBGRA8888";
				break;
			case 0x10: // CodecCapabilities.COLOR_Format32bitARGB8888
				strResult = "32bitARGB8888";
				break;
			case 0x11: // CodecCapabilities.COLOR_FormatYUV411Planar
				strResult = "YUV411Planar";
				break;
			case 0x12: // CodecCapabilities.COLOR_FormatYUV411PackedPlanar
				strResult = "YUV411PackedPlanar";
				break;
			case COLOR_FORMAT_I420_OR_YV12: // CodecCapabilities.COLOR_FormatYUV420Planar
				strResult = "YUV420Planar (I420)";
				break;
			case 0x14: // CodecCapabilities.COLOR_FormatYUV420PackedPlanar
				strResult = "YUV420PackedPlanar (I420)";
				break;
			case COLOR_FORMAT_NV12_OR_NV21: // CodecCapabilities.COLOR_FormatYUV420SemiPlanar
				strResult = "YUV420SemiPlanar (NV21 camera, NV12 decoder)";
				break;
			case 0x16: // CodecCapabilities.COLOR_FormatYUV422Planar
				strResult = "YUV422Planar";
				break;
			case 0x17: // CodecCapabilities.COLOR_FormatYUV422PackedPlanar
				strResult = "YUV422PackedPlanar";
				break;
			case 0x18: // CodecCapabilities.COLOR_FormatYUV422SemiPlanar
				strResult = "YUV422SemiPlanar";
				break;
			case 0x19: // CodecCapabilities.COLOR_FormatYCbYCr
				strResult = "YCbYCr";
				break;
			case 0x1a: // CodecCapabilities.COLOR_FormatYCrYCb
				strResult = "YCrYCb";
				break;
			case 0x1b: // CodecCapabilities.COLOR_FormatCbYCrY
				strResult = "CbYCrY";
				break;
			case 0x1c: // CodecCapabilities.COLOR_FormatCrYCbY
				strResult = "CrYCbY";
				break;
			case 0x1d: // CodecCapabilities.COLOR_FormatYUV444Interleaved
				strResult = "YUV444Interleaved";
				break;
			case 0x1e: // CodecCapabilities.COLOR_FormatRawBayer8bit
				strResult = "RawBayer8bit";
				break;
			case 0x1f: // CodecCapabilities.COLOR_FormatRawBayer10bit
				strResult = "RawBayer10bit";
				break;
			case 0x20: // CodecCapabilities.COLOR_FormatRawBayer8bitcompressed
				strResult = "RawBayer8bitcompressed";
				break;
			case 0x21: // CodecCapabilities.COLOR_FormatL2
				strResult = "L2";
				break;
			case 0x22: // CodecCapabilities.COLOR_FormatL4
				strResult = "L4";
				break;
			case 0x23: // CodecCapabilities.COLOR_FormatL8
				strResult = "L8";
				break;
			case 0x24: // CodecCapabilities.COLOR_FormatL16
				strResult = "L16";
				break;
			case 0x25: // CodecCapabilities.COLOR_FormatL24
				strResult = "L24";
				break;
			case 0x26: // CodecCapabilities.COLOR_FormatL32
				strResult = "L32";
				break;
			case 0x27: // CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
				strResult = "YUV420PackedSemiPlanar (NV21)";
				break;
			case 0x28: // CodecCapabilities.COLOR_FormatYUV422PackedSemiPlanar
				strResult = "YUV422PackedSemiPlanar";
				break;
			case 0x29: // CodecCapabilities.COLOR_Format18BitBGR666
				strResult = "18BitBGR666";
				break;
			case 0x2a: // CodecCapabilities.COLOR_Format24BitARGB6666
				strResult = "24BitARGB6666";
				break;
			case 0x2b: // CodecCapabilities.COLOR_Format24BitABGR6666
				strResult = "24BitABGR6666";
				break;
			case COLOR_FORMAT_NV12: // CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar
				strResult = "TI-YUV420PackedSemiPlanar (NV12)";
				break;
			case COLOR_FORMAT_SURFACE: // CodecCapabilities.COLOR_FormatSurface
				strResult = "Surface";
				break;
			case 0x7F00A000: // CodecCapabilities.COLOR_Format32bitABGR8888
				strResult = "32bitABGR8888";
				break;
			case 0x7F36A888: // CodecCapabilities.COLOR_FormatRGBAFlexible
				strResult = "RGBAFlexible";
				break;
			case 0x7F36B888: // CodecCapabilities.COLOR_FormatRGBFlexible
				strResult = "RGBFlexible";
				break;
			case COLOR_FORMAT_FLEXIBLE: // CodecCapabilities.COLOR_FormatYUV420Flexible
				strResult = "YUV420Flexible";
				break;
			case 0x7F422888: // CodecCapabilities.COLOR_FormatYUV422Flexible
				strResult = "YUV422Flexible";
				break;
			case 0x7F444888: // CodecCapabilities.COLOR_FormatYUV444Flexible
				strResult = "YUV444Flexible";
				break;
			case 0x7FA30C00: // CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar
				strResult = "QCOM-YUV420SemiPlanar (NV12 ?)";
				break;
			default:
				// Formats not listed here are shown in hex so vendor-specific values still appear
				// in logs.
				strResult = "<unknown:" + String.format("0x%08X", nColor) + ">";
		}
		return strResult;
	}
	
	/** Native initialization. */
	private static native void initIDs(boolean bHasLibMediaNdk);
	
	/**
	 * Interface for a filter function
	 */
	public interface PredicateVideoCodecInfo {
		/**
		 * Customized function to test this codec
		 * @param videoCodecInfo The codec to test.
		 * @return True if codec is to be used.
		 */
		boolean test(VideoCodecInfo videoCodecInfo);
	}
	
	/** A comparator that compares two VideoCodecInfo objects in descending order. */
	class VideoCodecInfoComparator implements Comparator<VideoCodecInfo> {
		@Override
		public int compare(VideoCodecInfo arg1, VideoCodecInfo arg2) {
			// The arguments are swapped so sorting yields descending order, with the best-ranked
			// H.264 codec first.
			return arg2.compareTo(arg1);        
		}
	}
}

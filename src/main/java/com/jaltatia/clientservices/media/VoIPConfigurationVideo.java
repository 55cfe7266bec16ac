package com.jaltatia.clientservices.media;

import com.jaltatia.clientservices.common.Layer2PriorityMarking;

/**
 * VoIPConfigurationVideo is used to configure Video VoIP processing.
 *
 */
public class VoIPConfigurationVideo
{
  // Should video be enabled.
  private boolean mEnabled;

  // The DCSP transmit value for video.
  private int mDscpVideo;

  // Should DSCP be configured automatically.
  private boolean mAutomaticDscpConfigurationEnabled;

  // The time in secs to the first video ping request.
  private int mFirstVideoPingInterval;

  // The time in secs between periodic video ping requests.
  private int mPeriodicVideoPingInterval;

  // The min port range for traffic.
  private int mMinPortRange;

  // The max port range for traffic.
  private int mMaxPortRange;

  // Should video be adaptive to CPU usage.
  private boolean mCpuAdaptiveVideoEnabled;

  // The limit of the bandwidth for video for any network.
  private int mAnyNetworkBandwidthLimitKbps;

  // The limit of the bandwidth for video for a cellular network.
  private int mCellularNetworkBandwidthLimitKbps;

  // Should multiple video streams be supported.
  private boolean mEnableMultipleVideoStreamSupport;

  // The bfcp transport option.
  private BfcpTransportMode mBfcpMode;

  // The congestion control algorithm.
  private CongestionControlAlgorithm mCongestionControlAlgorithm;

  // Maximum video RX and TX resolution.
  private MaxVideoResolution mMaxVideoResolution;

  // Forward error correction mode.
  private ForwardErrorCorrection mForwardErrorCorrection;

  // The video codec vendor.
  private VideoCodecVendor mVideoCodecVendor;

  // Layer 3 video Dynamic DSCP configuration
  private DSCPPrecedenceConfiguration mDSCPConfig;

  // The option to enable/disable the video streaming retransmission capability.
  private boolean mRetransmissionEnabled;

  // The H.264 high profile option for video streaming.
  private boolean mH264HighProfileEnabled;

  private Layer2PriorityMarking mLayer2Priority;

  /**
   * Construct a default {@code VoIPConfigurationVideo} with the following initial values:
   * <table>
   *   <tr><th>Property</th><th>Initial value</th></tr>
   *   <tr><td>Enabled</td><td>true</td></tr>
   *   <tr><td>CPU adaptive Video enabled</td><td>true</td></tr>
   *   <tr><td>DSCP video</td><td>34</td></tr>
   *   <tr><td>Automatic DSCP configuration enabled</td><td>true</td></tr>
   *   <tr><td>Initial time in seconds between video ping requests</td><td>2</td></tr>
   *   <tr><td>Time in seconds between regular pings after initial ping interval</td><td>15</td></tr>
   *   <tr><td>Minimum port range</td><td>1536</td></tr>
   *   <tr><td>Maximum port range</td><td>2047</td></tr>
   *   <tr><td>a bandwidth limit in Kbps on any network</td><td>1280</td></tr>
   *   <tr><td>a bandwidth limit in Kbps on a cellular network</td><td>512</td></tr>
   *   <tr><td>Multiple Video streams</td><td>false</td></tr>
   *   <tr><td>BFCP transport protocol</td><td>{@code BfcpTransportMode.DISABLED}</td></tr>
   *   <tr><td>Selected CongestionControlAlgorithm</td><td>{@code CongestionControlAlgorithm.GOOGLE}</td></tr>
   *   <tr><td>Maximum video TX and RX resolution</td><td>{@code MaxVideoResolution.MAX_AUTO}</td></tr>
   *   <tr><td>Forward Error Correction</td><td>{@code ForwardErrorCorrection.NONE}</td></tr>
   *   <tr><td>Choose the video codec vendor</td><td>{@code VideoCodecVendor.RADVISION}</td></tr>
   *   <tr><td>DSCP Precedence Configuration</td><td>null (does not override DSCP Precedence configuration)</td></tr>
   *   <tr><td>Option to enable video streaming retransmission capability</td><td>true</td></tr>
   *   <tr><td>Option to enable H.264 High Profile capability</td><td>true</td></tr>
   *   <tr><td>Layer 2 marking</td><td>{@code Layer2PriorityMarking.BEST_EFFORT}</td></tr>
   * </table>
   */
  public VoIPConfigurationVideo()
  {
    // These values must stay in step with the table in the Javadoc above, which states the
    // defaults to callers.
    mAutomaticDscpConfigurationEnabled = true;
    mEnabled = true;
    mCpuAdaptiveVideoEnabled = true;
    // DSCP occupies six bits of the IP header, so usable values run from 0 to 63, and 34 lies in
    // that range.
    mDscpVideo = 34;
    // Ping timing is in seconds: 2 s before the first video ping, then 15 s between later ones.
    mFirstVideoPingInterval = 2;
    mPeriodicVideoPingInterval = 15;
    // The ports 1536 to 2047 give 2047 - 1536 + 1 = 512 port numbers when both ends are counted.
    mMinPortRange = 1536;
    mMaxPortRange = 2047;
    // Limits are in kbps. 1280 kbps on any network is 1.28 Mbit/s, and the cellular cap of 512
    // kbps is 40% of it.
    mAnyNetworkBandwidthLimitKbps = 1280;
    mCellularNetworkBandwidthLimitKbps = 512;
    mEnableMultipleVideoStreamSupport = false;
    // Every enum setting starts as a non-null constant, so the deprecated String getters that call
    // name() work until a setter stores null.
    mBfcpMode = BfcpTransportMode.DISABLED;
    mCongestionControlAlgorithm = CongestionControlAlgorithm.GOOGLE;
    mMaxVideoResolution = MaxVideoResolution.MAX_AUTO;
    mForwardErrorCorrection = ForwardErrorCorrection.NONE;
    mVideoCodecVendor = VideoCodecVendor.RADVISION;
    // null means no Dynamic DSCP override. equals() handles the null case of this field
    // separately.
    mDSCPConfig = null;
    mRetransmissionEnabled = true;
    mH264HighProfileEnabled = true;
    mLayer2Priority = Layer2PriorityMarking.BEST_EFFORT;
  }

  /**
   * Set to indicate whether video should be enabled.
   *
   * @param enabled {@code true} to enable
   *
   * @see #isEnabled
   */
  public void setEnabled(boolean enabled)
  {
    // Setting only records the flag. Nothing else in this object changes with it.
    this.mEnabled = enabled;
  }

  /**
   * Get video enabled setting.
   *
   * @return {@code true} if enabled, {@code false} if disabled
   *
   * @see #setEnabled
   */
  public boolean isEnabled()
  {
    return mEnabled;
  }

  /**
   * Set whether video should adapt to CPU usage.
   *
   * @param cpuAdaptiveVideoEnabled {@code true} to enable
   *
   * @see #isCpuAdaptiveVideoEnabled
   */
  public void setCpuAdaptiveVideoEnabled(boolean cpuAdaptiveVideoEnabled)
  {
    this.mCpuAdaptiveVideoEnabled = cpuAdaptiveVideoEnabled;
  }

  /**
   * Get whether video adapts to CPU usage.
   *
   * @return boolean value indicating whether CPU Adaptive video is enabled or not.
   *
   * @see #setCpuAdaptiveVideoEnabled
   */
  public boolean isCpuAdaptiveVideoEnabled()
  {
    return mCpuAdaptiveVideoEnabled;
  }

  /**
   * Set the DSCP transmit value for videos packet.
   *
   * @param dscpVideo The systemwide default DSCP transmit value for video.
   *
   * @see #getDscpVideo
   */
  public void setDscpVideo(int dscpVideo)
  {
    // Stored as given, with no check against the 0 to 63 DSCP range here.
    this.mDscpVideo = dscpVideo;
  }

  /**
   * Get the DSCP transmit value for video packet.
   *
   * @return int DSCP value for video packet.
   *
   * @see #setDscpVideo
   */
  public int getDscpVideo()
  {
    return mDscpVideo;
  }

  /**
   * Set the DCSP Automatic Configuration Enabled flag for Video.
   * @param enabled {@code true} to enable
   *
   * @see #isAutomaticDscpConfigurationEnabled
   */
  public void setAutomaticDscpConfigurationEnabled(boolean enabled)
  {
    this.mAutomaticDscpConfigurationEnabled = enabled;
  }

  /**
   * Determine whether DSCP Automatic Configuration Enabled flag is set.
   *
   * @return {@code true} if Automatic Configuration Enabled flag is set.
   *
   * @see #setAutomaticDscpConfigurationEnabled
   */
  public boolean isAutomaticDscpConfigurationEnabled()
  {
    return mAutomaticDscpConfigurationEnabled;
  }

  /**
   * The length of time, in seconds, that the client waits before sending the
   * first video ping request.
   *
   * @param firstVideoPingInterval initial interval length
   *
   * @see #getFirstVideoPingInterval
   */
  public void setFirstVideoPingInterval(int firstVideoPingInterval)
  {
    // Seconds, stored without a range check.
    this.mFirstVideoPingInterval = firstVideoPingInterval;
  }

  /**
   * Get the length of time, in seconds, that the client waits before sending the
   * first video ping request.
   *
   * @return int initial interval length in seconds
   *
   * @see #setFirstVideoPingInterval
   */
  public int getFirstVideoPingInterval()
  {
    return mFirstVideoPingInterval;
  }

  /**
   * The length of time, in seconds, that the client waits between sending video ping requests.
   *
   * @param periodicVideoPingInterval interval length
   *
   * @see #getPeriodicVideoPingInterval
   */
  public void setPeriodicVideoPingInterval(int periodicVideoPingInterval)
  {
    // Seconds, stored without a range check. It is independent of the first ping interval.
    this.mPeriodicVideoPingInterval = periodicVideoPingInterval;
  }

  /**
   * Get the length of time, in seconds, that the client waits between sending video ping requests.
   *
   * @return int interval length
   *
   * @see #setPeriodicVideoPingInterval
   */
  public int getPeriodicVideoPingInterval()
  {
    return mPeriodicVideoPingInterval;
  }

  /**
   * Set the value for minimum port range.
   *
   * @param minPortRange The minPortRange to set.
   *
   * @see #getMinPortRange
   */
  public void setMinPortRange(int minPortRange)
  {
    // Not checked against the maximum, so a caller can leave min above max. Set both together when
    // changing the range.
    this.mMinPortRange = minPortRange;
  }

  /**
   * Get the value for minimum port range.
   *
   * @return int min port range
   *
   * @see #setMinPortRange
   */
  public int getMinPortRange()
  {
    return mMinPortRange;
  }

  /**
   * Set the value for maximum port range.
   *
   * @param maxPortRange The maxPortRange to set.
   *
   * @see #getMaxPortRange
   */
  public void setMaxPortRange(int maxPortRange)
  {
    // Not checked against the minimum or against the valid port number range.
    this.mMaxPortRange = maxPortRange;
  }

  /**
   * Get the value for maximum port range.
   *
   * @return int max port range
   *
   * @see #setMaxPortRange
   */
  public int getMaxPortRange()
  {
    return mMaxPortRange;
  }

  /**
   * Set the bandwidth limit in Kbps for any type of network.
   *
   * @param anyNetworkBandwidthLimit The bandwidth limit value in Kbps for any type of network.
   *
   * @see #getAnyNetworkBandwidthLimitKbps
   */
  public void setAnyNetworkBandwidthLimitKbps(int anyNetworkBandwidthLimit)
  {
    // kbps, stored unchecked. Nothing forces the cellular limit to stay at or below this one.
    this.mAnyNetworkBandwidthLimitKbps = anyNetworkBandwidthLimit;
  }

  /**
   * Get the bandwidth limit in Kbps for any type of network.
   *
   * @return int maximum bandwidth limit value in Kbps for any type of network.
   *
   * @see #setAnyNetworkBandwidthLimitKbps
   */
  public int getAnyNetworkBandwidthLimitKbps()
  {
    return mAnyNetworkBandwidthLimitKbps;
  }

  /**
   * Set the bandwidth limit in Kbps for a cellular network.
   *
   * @param cellularBandwidthLimit the bandwidth limit value in Kbps for a cellular network only.
   *
   * @see #getCellularNetworkBandwidthLimitKbps
   */
  public void setCellularNetworkBandwidthLimitKbps(int cellularBandwidthLimit)
  {
    // kbps, stored unchecked, and not compared with the limit for any network.
    this.mCellularNetworkBandwidthLimitKbps = cellularBandwidthLimit;
  }

  /**
   * Get the bandwidth limit in Kbps for a cellular network.
   *
   * @return int maximum bandwidth limit value in Kbps for a cellular network only.
   *
   * @see #setCellularNetworkBandwidthLimitKbps
   */
  public int getCellularNetworkBandwidthLimitKbps()
  {
    return mCellularNetworkBandwidthLimitKbps;
  }

  /**
   * Enable/Disable multiple video stream support.
   *
   * @param enable  {@code true} to enable
   *
   * @see #isMultipleVideoStreamSupport
   */
  public void setEnableMultipleVideoStreamSupport(boolean enable)
  {
    this.mEnableMultipleVideoStreamSupport = enable;
  }

  /**
   * Is multiple video stream support enabled.
   *
   * @return {@code true} if multiple video stream support is enabled.
   *
   * @see #setEnableMultipleVideoStreamSupport
   */
  public boolean isMultipleVideoStreamSupport()
  {
    return mEnableMultipleVideoStreamSupport;
  }

  /**
   * Set the BFCP transport option for sharing content over BFCP.
   *
   * @param bfcpMode The bfcp mode {@code BfcpTransportMode}.
   *
   * @see #getBfcpTransportMode
   */
  public void setBfcpMode(BfcpTransportMode bfcpMode)
  {
    // Accepts null. getBfcpMode() then throws NullPointerException, while getBfcpTransportMode()
    // returns null.
    this.mBfcpMode = bfcpMode;
  }

  /**
   * Get the bfcp transport setting.
   *
   * @return mBfcpMode The bfcp mode {@code BfcpTransportMode}.
   *
   * @see #setBfcpMode
   */
  public BfcpTransportMode getBfcpTransportMode()
  {
    return mBfcpMode;
  }

  /**
   * Get the bfcp transport setting.
   *
   * @return mBfcpMode The bfcp mode {@code BfcpTransportMode}.
   *
   * @deprecated replaced with {@code getBfcpTransportMode}.
   */
  @Deprecated
  public String getBfcpMode()
  {
    // name() gives the constant's identifier, for example "DISABLED" for the default. It throws
    // NullPointerException if null was set.
    return mBfcpMode.name();
  }

  /**
   * Set the congestion control algorithm.{@code CongestionControlAlgorithm}
   *
   * @param congestionControlAlgorithm specifies the mode as {@code CongestionControlAlgorithm.NONE} or
   * {@code CongestionControlAlgorithm.GOOGLE} as congestion control algorithm.
   *
   * @see #getCongestionControlAlgorithmMode
   */
  public void setCongestionControlAlgorithm(CongestionControlAlgorithm congestionControlAlgorithm)
  {
    // Accepts null. The deprecated String getter would then throw NullPointerException.
    this.mCongestionControlAlgorithm = congestionControlAlgorithm;
  }

  /**
   * Get the congestion control algorithm.
   *
   * @return mCongestionControlAlgorithm returns congestion control algorithm
   * {@code CongestionControlAlgorithm.NONE} or {@code CongestionControlAlgorithm.GOOGLE}.
   *
   * @see #setCongestionControlAlgorithm
   */
  public CongestionControlAlgorithm getCongestionControlAlgorithmMode()
  {
    return mCongestionControlAlgorithm;
  }

  /**
   * Get the congestion control algorithm.
   *
   * @return mCongestionControlAlgorithm as string, use {@code CongestionControlAlgorithm} values
   *
   * @deprecated replaced with {@code getCongestionControlAlgorithmMode}.
   *
   * @see #setCongestionControlAlgorithm
   * @see CongestionControlAlgorithm
   */
  @Deprecated
  public String getCongestionControlAlgorithm()
  {
    // Returns the constant's identifier, for example "GOOGLE" by default. It throws
    // NullPointerException if null was set.
    return mCongestionControlAlgorithm.name();
  }

  /**
   * Set the maximum video RX and TX resolution in video calls.
   *
   * @param maxVideoResolution setting to indicate resolution of video as {@code MaxVideoResolution}
   *
   * @see #getMaxVideoResolutionMode
   */
  public void setMaxVideoResolution(MaxVideoResolution maxVideoResolution)
  {
    // Accepts null. The deprecated String getter would then throw NullPointerException.
    this.mMaxVideoResolution = maxVideoResolution;
  }

  /**
   * Get the maximum video RX and TX resolution in video calls.
   *
   * @return mMaxVideoResolution as {@code MaxVideoResolution}
   *
   * @see #setMaxVideoResolution
   */
  public MaxVideoResolution getMaxVideoResolutionMode()
  {
    return mMaxVideoResolution;
  }

  /**
   * Get the maximum video RX and TX resolution in video calls.
   *
   * @return mMaxVideoResolution as string, use {@code MaxVideoResolution} values
   *
   * @deprecated replaced with {@code getMaxVideoResolutionMode}.
   *
   * @see #setMaxVideoResolution
   * @see MaxVideoResolution
   */
  @Deprecated
  public String getMaxVideoResolution()
  {
    // Returns the constant's identifier, for example "MAX_AUTO" by default. It throws
    // NullPointerException if null was set.
    return mMaxVideoResolution.name();
  }

  /**
   * Select the video codec vendor.
   *
   * @param vendor Video codec vendor
   *
   * @see #getVideoCodecVendor
   */
  public void setVideoCodecVendor(VideoCodecVendor vendor)
  {
    this.mVideoCodecVendor = vendor;
  }

  /**
   * Get selected video codec vendor.
   *
   * @return mVideoCodecVendor Video codec vendor
   *
   * @see #setVideoCodecVendor
   */
  public VideoCodecVendor getVideoCodecVendor()
  {
    return mVideoCodecVendor;
  }

  /**
   * Set the forward error correction mode. Specifies if forward error correction
   * should be used.
   *
   * @param fec ForwardErrorCorrection
   *
   * @see #getForwardErrorCorrectionMode
   */
  public void setForwardErrorCorrection(ForwardErrorCorrection fec)
  {
    // Accepts null. The deprecated String getter would then throw NullPointerException.
    this.mForwardErrorCorrection = fec;
  }

  /**
   * Get the forward error correction mode.
   *
   * @return mForwardErrorCorrection forward error correction mode
   *
   * @see #setForwardErrorCorrection
   */
  public ForwardErrorCorrection getForwardErrorCorrectionMode()
  {
    return mForwardErrorCorrection;
  }

  /**
   * Get the forward error correction mode.
   *
   * @return mForwardErrorCorrection as string, use {@code ForwardErrorCorrection} values
   *
   * @deprecated replaced with {@code getForwardErrorCorrectionMode}.
   *
   * @see #setForwardErrorCorrection
   */
  @Deprecated
  public String getForwardErrorCorrection()
  {
    // Returns the constant's identifier, for example "NONE" by default. It throws
    // NullPointerException if null was set.
    return mForwardErrorCorrection.name();
  }

  /**
   * Set the Layer 3 video Dynamic DSCP configuration.
   *
   * @param dscpConfig DSCP configuration, setting to null disables Dynamic DSCP
   *
   * @see #getDSCPPrecedenceConfiguration
   */
  public void setDSCPPrecedenceConfiguration(DSCPPrecedenceConfiguration dscpConfig)
  {
    // null switches Dynamic DSCP off. The reference is kept as passed, not copied.
    this.mDSCPConfig = dscpConfig;
  }

  /**
   * Get the Layer 3 video dynamic DSCP configuration.
   *
   * @return DSCPPrecedenceConfiguration DSCP configuration, null means Dynamic DSCP is disabled
   *
   * @see #setDSCPPrecedenceConfiguration
   */
  public DSCPPrecedenceConfiguration getDSCPPrecedenceConfiguration()
  {
    return mDSCPConfig;
  }

  /**
   * Set the option to enable/disable the video streaming retransmission capability.
   *
   * @param enabled {@code true} to enable, {@code false} to disable.
   *
   * @see #getRetransmissionEnabled
   */
  public void setRetransmissionEnabled(boolean enabled)
  {
    mRetransmissionEnabled = enabled;
  }

  /**
   * Get the flag indicating whether the video streaming retransmission capability is enabled or not.
   *
   * @return boolean enabled if this value is set to true, otherwise, disabled.
   *
   * @see #setRetransmissionEnabled
   */
  public boolean getRetransmissionEnabled()
  {
    return mRetransmissionEnabled;
  }

  /**
   * Set the H.264 high profile option for video streaming.
   *
   * @param enabled {@code true} to enable, {@code false} to disable.
   *
   * @see #getH264HighProfileEnabled
   */
  public void setH264HighProfileEnabled(boolean enabled)
  {
    mH264HighProfileEnabled = enabled;
  }

  /**
   * Get the flag indicating whether the H.264 High Profile is enabled or not.
   *
   * @return true if this value is set to enable, otherwise, disabled.
   *
   * @see #setH264HighProfileEnabled
   */
  public boolean getH264HighProfileEnabled()
  {
    return mH264HighProfileEnabled;
  }

  /**
   * Set the Layer 2 marking option for video streaming packets.
   *
   * @param priority layer 2 QoS marking
   *
   * @see #getLayer2Marking
   */
  public void setLayer2Marking(Layer2PriorityMarking priority)
  {
    // Accepts null without checking.
    mLayer2Priority = priority;
  }

  /**
   * Retrieve the Layer 2 marking value.
   *
   * @return Layer 2 QoS marking
   *
   * @see #setLayer2Marking
   */
  public Layer2PriorityMarking getLayer2Marking()
  {
    return mLayer2Priority;
  }

  /**
   * Two VoIPConfigurationVideo objects are equal if and only if their values are equivalent.
   */
  @Override
  public boolean equals(Object input)
  {

    // Objects can't be equal if the input is null.
    if(null == input) return false;

    // They have to be equal if they are exactly the same object.
    if(this == input) return true;

    // Objects can't be equal if they are different types of Objects.
    if(!(input instanceof VoIPConfigurationVideo)) return false;

    // So, now we know that we can safely compare the internal values of the objects
    // to determine equivalence.

    VoIPConfigurationVideo in = (VoIPConfigurationVideo) input;

    // Primitives compare by value. Enum constants are unique instances, so != compares them by
    // value as well.
    if(this.mEnabled != in.mEnabled) return false;
    if(this.mCpuAdaptiveVideoEnabled != in.mCpuAdaptiveVideoEnabled) return false;
    if(this.mDscpVideo != in.mDscpVideo) return false;
    if(this.mFirstVideoPingInterval != in.mFirstVideoPingInterval) return false;
    if(this.mPeriodicVideoPingInterval != in.mPeriodicVideoPingInterval) return false;
    if(this.mMinPortRange != in.mMinPortRange) return false;
    if(this.mMaxPortRange != in.mMaxPortRange) return false;
    if(this.mAnyNetworkBandwidthLimitKbps != in.mAnyNetworkBandwidthLimitKbps) return false;
    if(this.mCellularNetworkBandwidthLimitKbps != in.mCellularNetworkBandwidthLimitKbps) return false;
    if(this.mEnableMultipleVideoStreamSupport != in.mEnableMultipleVideoStreamSupport) return false;
    if(this.mBfcpMode != in.mBfcpMode) return false;
    if(this.mCongestionControlAlgorithm != in.mCongestionControlAlgorithm) return false;
    if(this.mMaxVideoResolution != in.mMaxVideoResolution) return false;
    if(this.mForwardErrorCorrection != in.mForwardErrorCorrection) return false;
    if(this.mRetransmissionEnabled != in.mRetransmissionEnabled) return false;
    if(this.mVideoCodecVendor != in.mVideoCodecVendor) return false;
    if(this.mH264HighProfileEnabled != in.mH264HighProfileEnabled) return false;
    if(this.mLayer2Priority != in.mLayer2Priority) return false;

    if(this.mAutomaticDscpConfigurationEnabled != in.mAutomaticDscpConfigurationEnabled) return false;

    // To compare mDSCPConfig, we need to be sure that either both are null, or both non-null,
    // otherwise we will get NullPointerExceptions trying to call the equals methods on
    // a null object.
    if(mDSCPConfig == null) {

      // If only one side is null, the two are unequal.
      if(in.mDSCPConfig != null) {
        return false;
      }

    } else {

      // Whether two DSCP configurations match is decided by DSCPPrecedenceConfiguration.equals.
      if(mDSCPConfig.equals(in.mDSCPConfig) == false) {
        return false;
      }
    }

    // Every compared field matched.
    return true;
  }
}

/*
 * Mutable set of audio processing options. The default constructor sets every mode to its DEFAULT
 * value and creates a new gain control configuration. The package-private copy constructor copies
 * each field, so the copy's modes can later change independently of the original. The gain control
 * configuration object, however, is shared by reference between the copy and the original. No
 * setter checks for null.
 */
package com.jaltatia.clientservices.media;

/**
 * VoIPConfigurationAudio is used to configure Audio VoIP processing.
 *
 */
public class VoIPConfigurationAudio
{
  // The echo cancellation mode.
  private EchoCancellationMode mEchoCancellationMode;

  // The echo cancellation mode used on mobile devices.
  private EchoCancellationMobileMode mEchoCancellationMobileMode;

  // The automatic gain control mode of the transmitted audio.
  private AutomaticGainControlMode mTransmitAutomaticGainControlMode;

  // The noise suppression mode of the transmitted audio.
  private NoiseSuppressionMode mTransmitNoiseSuppressionMode;

  // The automatic gain control configuration.
  private AutomaticGainControlConfiguration mAutomaticGainControlConfiguration;

  // The path of the tone files; set by the core.
  private String mToneFilePath;

  /**
   * Construct a default {@code VoIPConfigurationAudio} with the following initial values:
   * <table>
   *   <tr><th>Property</th><th>Initial value</th></tr>
   *   <tr><td>Echo cancellation</td><td>{@code EchoCancellationMode.DEFAULT}</td></tr>
   *   <tr><td>Echo cancellation mobile mode</td><td>{@code EchoCancellationMobileMode.DEFAULT}</td></tr>
   *   <tr><td>Transmit automatic gain control</td><td>{@code AutomaticGainControlMode.DEFAULT}</td></tr>
   *   <tr><td>Transmit noise suppression</td><td>{@code NoiseSuppressionMode.DEFAULT}</td></tr>
   *   <tr><td>Automatic gain control configuration</td><td>{@code new AutomaticGainControlConfiguration()}</td></tr>
   *   <tr><td>Tone file path</td><td>null (the core's own)</td></tr>
   * </table>
   */
  public VoIPConfigurationAudio()
  {
    mEchoCancellationMode = EchoCancellationMode.DEFAULT;
    mEchoCancellationMobileMode = EchoCancellationMobileMode.DEFAULT;
    mTransmitAutomaticGainControlMode = AutomaticGainControlMode.DEFAULT;
    mTransmitNoiseSuppressionMode = NoiseSuppressionMode.DEFAULT;
    // Each default instance gets its own gain control configuration, so two default configurations
    // never share one.
    mAutomaticGainControlConfiguration = new AutomaticGainControlConfiguration();
    // Null leaves the choice of tone files to the core, as the getter describes.
    mToneFilePath = null;
  }

  /**
   * Copies another configuration, so the copy can record a state of its own.
   *
   * @param other the configuration to copy.
   */
  VoIPConfigurationAudio(VoIPConfigurationAudio other)
  {
    // The enum modes and the String path are immutable, so copying their references gives each
    // object values that are changed only through its own setters.
    mEchoCancellationMode = other.mEchoCancellationMode;
    mEchoCancellationMobileMode = other.mEchoCancellationMobileMode;
    mTransmitAutomaticGainControlMode = other.mTransmitAutomaticGainControlMode;
    mTransmitNoiseSuppressionMode = other.mTransmitNoiseSuppressionMode;
    // Only the reference is copied, so both configurations point to the same
    // AutomaticGainControlConfiguration until one of them is given another through
    // setAutomaticGainControlConfiguration.
    mAutomaticGainControlConfiguration = other.mAutomaticGainControlConfiguration;
    mToneFilePath = other.mToneFilePath;
  }

  public void setEchoCancellationMode(EchoCancellationMode mode)
  {
    // No null check is made; a null mode is stored and later returned as is.
    mEchoCancellationMode = mode;
  }

  public EchoCancellationMode getEchoCancellationMode()
  {
    return mEchoCancellationMode;
  }

  public void setEchoCancellationMobileMode(EchoCancellationMobileMode mode)
  {
    mEchoCancellationMobileMode = mode;
  }

  public EchoCancellationMobileMode getEchoCancellationMobileMode()
  {
    return mEchoCancellationMobileMode;
  }

  public void setTransmitAutomaticGainControlMode(AutomaticGainControlMode mode)
  {
    mTransmitAutomaticGainControlMode = mode;
  }

  public AutomaticGainControlMode getTransmitAutomaticGainControlMode()
  {
    return mTransmitAutomaticGainControlMode;
  }

  public void setTransmitNoiseSuppressionMode(NoiseSuppressionMode mode)
  {
    mTransmitNoiseSuppressionMode = mode;
  }

  public NoiseSuppressionMode getTransmitNoiseSuppressionMode()
  {
    return mTransmitNoiseSuppressionMode;
  }

  public void setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration configuration)
  {
    // Stores the object passed in, not a copy, so the caller and this configuration hold the same
    // instance.
    mAutomaticGainControlConfiguration = configuration;
  }

  public AutomaticGainControlConfiguration getAutomaticGainControlConfiguration()
  {
    return mAutomaticGainControlConfiguration;
  }

  /**
   * @return the path of the tone files the player uses; null leaves the choice to the core.
   */
  public String getToneFilePath()
  {
    return mToneFilePath;
  }
}

package com.jaltatia.clientservices.media;

import java.util.Objects;

/**
 * The configuration parameters for automatic gain control
 * 
 * @see VoIPConfigurationAudio
 */
public class AutomaticGainControlConfiguration
{
	/**
	 * Defaults for the no-argument constructor. No range checks exist in this class: any int is
	 * stored and returned as given.
	 */
	private boolean mLimiterEnable = true;
	private int mTargetLeveldBOv = 3;
	private int mDigitalCompressionGaindB = 9;

	/**
	 * Default constructor
	 */
	public AutomaticGainControlConfiguration()
	{

	}

	/**
	 * Constructor
	 * 
	 * @param limiterEnable true enables the limiter, otherwise false
	 * @param targetLeveldBOv target level in dBOv
	 * @param digitalCompressionGaindB digital compression gain in dB
	 */
	public AutomaticGainControlConfiguration(boolean limiterEnable, int targetLeveldBOv, int digitalCompressionGaindB)
	{
		this.mLimiterEnable = limiterEnable;
		this.mTargetLeveldBOv = targetLeveldBOv;
		this.mDigitalCompressionGaindB = digitalCompressionGaindB;
	}

	/**
	 * Checks whether or not the limiter is enabled
	 * 
	 * @return true if enabled, otherwise false
	 */
	public boolean isLimiterEnabled()
	{
		return mLimiterEnable;
	}

	/**
	 * Enables/disables the limiter
	 * 
	 * @param state true == enabled, otherwise false
	 */
	public void setLimiterEnabled(boolean state)
	{
		mLimiterEnable = state;
	}

	/**
	 * Returns the target volume level
	 * 
	 * @return target level in dBOv
	 */
	public int getTargetLeveldBOv()
	{
		return mTargetLeveldBOv;
	}

	/**
	 * Sets the target volume level
	 * 
	 * @param target target level in dBOv
	 */
	public void setTargetLeveldBOv(int target)
	{
		mTargetLeveldBOv = target;
	}

	/**
	 * Returns the compression gain for digital level adjustment
	 * 
	 * @return digital compression gain in dB
	 */
	public int getDigitalCompressionGaindB()
	{
		return mDigitalCompressionGaindB;
	}

	/**
	 * Sets the compression gain for digital level adjustment
	 * 
	 * @param gain digital compression gain in dB
	 */
	public void setDigitalCompressionGaindB(int gain)
	{
		mDigitalCompressionGaindB = gain;
	}

	/**
	 * Compares this AutomaticGainControlConfiguration with another object
	 * 
	 * @param obj The object that should be compared with this AutomaticGainControlConfiguration
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (!(obj instanceof AutomaticGainControlConfiguration))
			return false;

		AutomaticGainControlConfiguration in = (AutomaticGainControlConfiguration) obj;
		// Value equality over all three fields. An instance of a subclass can compare equal,
		// because the type test uses instanceof.
		return (mLimiterEnable == in.mLimiterEnable && mTargetLeveldBOv == in.mTargetLeveldBOv && mDigitalCompressionGaindB == in.mDigitalCompressionGaindB);
	}

	/**
	 * Uses the same three fields as equals, so equal configurations hash alike.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(mLimiterEnable, mTargetLeveldBOv, mDigitalCompressionGaindB);
	}
}

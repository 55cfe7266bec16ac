package com.jaltatia.clientservices.media;

import android.os.Build;

import java.util.Arrays;

/**
 * Application's API for software audio effects.<br><br>
 */
/* package */class AudioEffectSoftware
{
	private static final Logger mLog = Logger.getInstance(AudioEffectSoftware.class);

	/**
	 * Cached results of the three blacklist checks, shared by all instances; null means not yet
	 * computed. Build values do not change while the process runs, so each check only needs to run
	 * once.
	 */
	private static Boolean isBlackListedForNS = null;
	private static Boolean isBlackListedForAGC = null;
	private static Boolean isBlackListedForEC = null;

	// Add model names for Echo Cancellation - Software EC platform specific approach
	private static final String[] BLACKLISTED_EC_MODELS = { "TC55", "MC40N0" };

	// Add model names for Automatic Gain Control - Software AGC platform specific approach
	private static final String[] BLACKLISTED_AGC_MODELS = { "TC55", "MC40N0" };

	// Add model names for Noise Suppression - Software NS platform specific approach
	private static final String[] BLACKLISTED_NS_MODELS = { "TC55", "MC40N0" };

	// mLog friendly model constants
	private final static String sZebraTC55Name = "TC55";
	private final static String sZebraMC4Name = "MC40N0";

	private long mNativeStorage = 0; /* After the calling native close() this value is 0 */

	// ----------------------------------------------
	/**
	 * Semi-configuration so we don't need to acquire the config from native
	 */
	private VoIPConfigurationAudio mActualConfig = null;

	/**
	 * Called once, from the constructor, before any other native method of this object.
	 */
	private native void nativeInit(long lNativeMediaEngine);

	private native void nativeClose();

	/**
	 * Every native setter and getter returns a status code that the callers treat as success only
	 * when it is 0. Getters write their result into element 0 of the one-element arrays passed in.
	 */
	private native int nativeSetAcousticProfileMode(int mode);

	private native int nativeGetAcousticProfileMode(int[] mode);

	private native int nativeSetAutomaticGainControlMode(int mode);

	private native int nativeGetAutomaticGainControlMode(int[] mode);

	private native int nativeSetAutomaticGainControlConfiguration(boolean limiterEnable, int targetLeveldBOv, int digitalCompressionGaindB);

	private native int nativeGetAutomaticGainControlConfiguration(boolean[] limiterEnable, int[] targetLeveldBOv, int[] digitalCompressionGaindB);

	private native int nativeSetEchoCancellationMode(int mode);

	private native int nativeGetEchoCancellationMode(int[] mode);

	private native int nativeSetEchoCancellationMobileMode(int mode);

	private native int nativeGetEchoCancellationMobileMode(int[] mode);

	private native int nativeSetNoiseSuppressionMode(int mode);

	private native int nativeGetNoiseSuppressionMode(int[] mode);

	private static final String TAG_DATA = "AudioEffectSoftware";
	// ----------------------------------------------

	AudioEffectSoftware(long nativeMediaEngine, VoIPConfigurationAudio config)
	{
		mLog.logD(TAG_DATA, "");

		// A copy of the configuration the engine was initialised with, updated after each
		// successful native set. The set methods compare against it to skip native calls; the
		// caller's configuration holds the user's modes and must not be changed here.
		mActualConfig = new VoIPConfigurationAudio(config);
		nativeInit(nativeMediaEngine);
	}

	/**
	 * Releases this object's native data structures.
	 */
	public void shutdown()
	{
		mLog.logD("shutdown", "");
		nativeClose();
		// Marks that the native data has been released.
		mNativeStorage = 0;
	}

	/**
	 * Returns the same string that is listed in each blacklist array.
	 */
	public static String getZebraTC55Name()
	{
		return sZebraTC55Name;
	}

	public static String getZebraMC4Name()
	{
		return sZebraMC4Name;
	}

	/**
	 * Configures the Automatic Gain Control (AGC) mode.
	 *
	 * @param mode {@link AutomaticGainControlMode}
	 * @return true if the mode has been applied otherwise false
	 *
	 */
	public boolean setAutomaticGainControlMode(AutomaticGainControlMode mode)
	{
		boolean isBlackListed = isBlackListedForAutomaticGainControl();
		// On a blacklisted device the request is replaced by OFF, so software AGC is switched off
		// whatever mode was asked for.
		AutomaticGainControlMode finalMode = isBlackListed ? AutomaticGainControlMode.OFF : mode;

		int iResult = 0;
		// Compares with the cached configuration, not with a native query. On a match no native
		// call is made and iResult stays 0.
		if (mActualConfig.getTransmitAutomaticGainControlMode() == finalMode)
			mLog.logI("setAutomaticGainControlMode", "{0} mode is already configured", finalMode);
		else
		{
			mLog.logD("setAutomaticGainControlMode", "calling nativeSetAutomaticGainControlMode({0})", finalMode.name());
			// intValue() is the enum ordinal, so the order of AutomaticGainControlMode constants
			// decides the number native code receives.
			iResult = nativeSetAutomaticGainControlMode(finalMode.intValue());
			if (iResult == 0)
			{
				mLog.logI("setAutomaticGainControlMode", ": {0}", finalMode);
				// Updated only on success, so a failed call leaves the previous mode recorded.
				mActualConfig.setTransmitAutomaticGainControlMode(finalMode);
			}
			else
				mLog.logE("setAutomaticGainControlMode", ": nativeSetAutomaticGainControlMode({0}) = {1}", finalMode.name(), iResult);
		}

		// A blacklisted device returns false even when OFF was applied or already set, because the
		// requested mode was not honoured.
		return (iResult == 0) && !isBlackListed;
	}

	/**
	 * Returns the current configured Automatic Gain Control (AGC) mode.
	 *
	 * @return The configured {@link AutomaticGainControlMode}
	 *
	 */
	public AutomaticGainControlMode getAutomaticGainControlMode()
	{
		int[] iMode = new int[1];
		AutomaticGainControlMode ret = null;

		mLog.logD("getAutomaticGainControlMode", "calling nativeGetAutomaticGainControlMode");

		int iResult = nativeGetAutomaticGainControlMode(iMode);
		if (iResult == 0)
		{
			// fromInt indexes by ordinal, so a native value outside the enum range throws here.
			ret = AutomaticGainControlMode.fromInt(iMode[0]);
			mLog.logI("getAutomaticGainControlMode", "= {0}", ret);
		}
		else
			mLog.logE("getAutomaticGainControlMode", "nativeGetAutomaticGainControlMode = {0}", iResult);

		// null when the native call fails.
		return ret;
	}

	/**
	 * Configures the extended Automatic Gain Control (AGC) configuration.
	 *
	 * @param config - {@link AutomaticGainControlConfiguration}
	 * @return true if the mode has been applied otherwise false
	 *
	 */
	public boolean setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration config)
	{
		// A null config throws NullPointerException here, before any native call.
		boolean limiterEnable = config.isLimiterEnabled();
		int targetLeveldBOv = config.getTargetLeveldBOv();
		int digitalCompressionGaindB = config.getDigitalCompressionGaindB();

		int iResult = 0;
		// The native call is skipped only when the cached configuration is this same instance. An
		// equal but distinct object still goes to native.
		if (mActualConfig.getAutomaticGainControlConfiguration() == config)
			mLog.logI("setAutomaticGainControlConfiguration", "limiterEnable: {0} targetLevel: {1} compressionGain: {2} is already configured", limiterEnable, targetLeveldBOv, digitalCompressionGaindB);
		else
		{
			mLog.logD("setAutomaticGainControlConfiguration", "calling nativeSetAutomaticGainControlConfiguration");
			iResult = nativeSetAutomaticGainControlConfiguration(limiterEnable, targetLeveldBOv, digitalCompressionGaindB);
			if (iResult == 0)
			{
				mLog.logI("setAutomaticGainControlConfiguration", "limiterEnable: {0} targetLevel: {1} compressionGain: {2})", limiterEnable, targetLeveldBOv, digitalCompressionGaindB);
				mActualConfig.setAutomaticGainControlConfiguration(config);
			}
			else
				mLog.logE("setAutomaticGainControlConfiguration", "limiterEnable: {0} targetLevel: {1} compressionGain: {2}, nativeSetAutomaticGainControlConfiguration = {3}", limiterEnable, targetLeveldBOv, digitalCompressionGaindB, iResult);
		}

		// No blacklist override applies to this configuration.
		return (iResult == 0);
	}

	/**
	 * Returns the current extended Automatic Gain Control (AGC) configuration.
	 *
	 * @return The configured {@link AutomaticGainControlConfiguration}
	 *
	 */
	public AutomaticGainControlConfiguration getAutomaticGainControlConfiguration()
	{
		boolean[] bLimiter = new boolean[1];
		int[] iTarget = new int[1];
		int[] iGain = new int[1];
		AutomaticGainControlConfiguration config = null;
		mLog.logD("getAutomaticGainControlConfiguration", "calling nativeGetAutomaticGainControlConfiguration");

		int iResult = nativeGetAutomaticGainControlConfiguration(bLimiter, iTarget, iGain);
		if (iResult == 0)
		{
			boolean limiterEnable = bLimiter[0];
			int targetLeveldBOv = iTarget[0];
			int digitalCompressionGaindB = iGain[0];
			// Always a new object built from native values, not the cached configuration.
			config = new AutomaticGainControlConfiguration(limiterEnable, targetLeveldBOv, digitalCompressionGaindB);
			mLog.logI("getAutomaticGainControlConfiguration", "= limiterEnable: {0}, targetLevel: {1}, compressionGain: {2}", limiterEnable, targetLeveldBOv, digitalCompressionGaindB);
		}
		else
			mLog.logE("getAutomaticGainControlConfiguration", "nativeGetAutomaticGainControlConfiguration = {0}", iResult);

		return config;
	}

	/**
	 * Configures the Echo Cancellation (EC) mode.
	 *
	 * @param mode {@link EchoCancellationMode}
	 * @return true if the mode has been applied otherwise false
	 *
	 */
	public boolean setEchoCancellationMode(EchoCancellationMode mode)
	{
		boolean isBlackListed = isBlackListedForEchoCancellation();
		// Same blacklist rule as AGC: the request becomes OFF and the method returns false.
		EchoCancellationMode finalMode = isBlackListed ? EchoCancellationMode.OFF : mode;

		int iResult = 0;
		// A match with the cached mode skips the native call and counts as success.
		if (mActualConfig.getEchoCancellationMode() == finalMode)
			mLog.logI("setEchoCancellationMode", "{0} mode is already configured", finalMode.name());
		else
		{
			mLog.logD("setEchoCancellationMode", "calling nativeSetEchoCancellationMode({0})", finalMode.name());
			iResult = nativeSetEchoCancellationMode(finalMode.intValue());
			if (iResult == 0)
			{
				mLog.logI("setEchoCancellationMode", ": {0}", finalMode);
				mActualConfig.setEchoCancellationMode(finalMode);
			}
			else
				mLog.logE("setEchoCancellationMode", ": nativeSetEchoCancellationMode({0}) = {1}", finalMode.name(), iResult);
		}

		return (iResult == 0) && !isBlackListed;
	}

	/**
	 * Returns the current configured Echo Cancellation (EC) mode.
	 *
	 * @return The configured {@link EchoCancellationMode}
	 *
	 */
	public EchoCancellationMode getEchoCancellationMode()
	{
		int[] iMode = new int[1];
		EchoCancellationMode ret = null;
		mLog.logD("getEchoCancellationMode", "calling nativeGetEchoCancellationMode");

		int iResult = nativeGetEchoCancellationMode(iMode);
		if (iResult == 0)
		{
			ret = EchoCancellationMode.fromInt(iMode[0]);
			mLog.logI("getEchoCancellationMode", "= {0}", ret);
		}
		else
			mLog.logE("getEchoCancellationMode", "nativeGetEchoCancellationMode = {0}", iResult);

		return ret;
	}

	/**
	 * Configures the Echo Cancellation (EC) mobile mode.
	 *
	 * @param mode {@link EchoCancellationMobileMode}
	 * @return true if the mode has been applied otherwise false
	 *
	 */
	public boolean setEchoCancellationMobileMode(EchoCancellationMobileMode mode)
	{
		mLog.logD("setEchoCancellationMobileMode", "calling nativeSetEchoCancellationMobileMode({0})", mode.name());
		int iResult = 0;
		// Mobile EC mode has no blacklist override; the requested mode is passed through as given.
		if (mActualConfig.getEchoCancellationMobileMode() == mode)
			mLog.logI("setEchoCancellationMobileMode", "{0} mode is already configured", mode.name());
		else
		{
			iResult = nativeSetEchoCancellationMobileMode(mode.intValue());
			if (iResult == 0)
			{
				mLog.logI("setEchoCancellationMobileMode", ": {0}", mode);
				mActualConfig.setEchoCancellationMobileMode(mode);
			}
			else
				mLog.logE("setEchoCancellationMobileMode", ": nativeSetEchoCancellationMobileMode({0}) = {1}", mode.name(), iResult);
		}

		return (iResult == 0);
	}

	/**
	 * Returns the current configured Echo Cancellation (EC) mobile mode.
	 *
	 * @return The configured {@link EchoCancellationMobileMode}
	 *
	 */
	public EchoCancellationMobileMode getEchoCancellationMobileMode()
	{
		int[] iMode = new int[1];
		EchoCancellationMobileMode ret = null;
		mLog.logD("getEchoCancellationMobileMode", "calling nativeGetEchoCancellationMobileMode");

		int iResult = nativeGetEchoCancellationMobileMode(iMode);
		if (iResult == 0)
		{
			ret = EchoCancellationMobileMode.fromInt(iMode[0]);
			mLog.logI("getEchoCancellationMobileMode", "= {0}", ret);
		}
		else
			mLog.logE("getEchoCancellationMobileMode", "nativeGetEchoCancellationMobileMode = {0}", iResult);

		return ret;
	}

	/**
	 * Configures the Noise Suppression (NS) mode.
	 *
	 * @param mode {@link NoiseSuppressionMode}
	 * @return true if the mode has been applied otherwise false
	 *
	 */
	public boolean setNoiseSuppressionMode(NoiseSuppressionMode mode)
	{
		boolean isBlackListed = isBlackListedForNoiseSuppression();
		// Same blacklist rule as AGC: the request becomes OFF and the method returns false.
		NoiseSuppressionMode finalMode = isBlackListed ? NoiseSuppressionMode.OFF : mode;

		int iResult = 0;
		if (mActualConfig.getTransmitNoiseSuppressionMode() == finalMode)
			mLog.logI("setNoiseSuppressionMode", "{0} mode is already configured", finalMode.name());
		else
		{
			mLog.logD("setNoiseSuppressionMode", "calling nativeSetNoiseSuppressionMode({0})", finalMode.name());
			iResult = nativeSetNoiseSuppressionMode(finalMode.intValue());
			if (iResult == 0)
			{
				mLog.logI("setNoiseSuppressionMode", ": {0}", finalMode);
				mActualConfig.setTransmitNoiseSuppressionMode(finalMode);
			}
			else
				mLog.logE("setNoiseSuppressionMode", ": nativeSetNoiseSuppressionMode({0}) = {1}", finalMode.name(), iResult);
		}

		return (iResult == 0) && !isBlackListed;
	}

	/**
	 * Returns the current configured Noise Suppression (NS) mode.
	 *
	 * @return The configured {@link NoiseSuppressionMode}
	 *
	 */

	public NoiseSuppressionMode getNoiseSuppressionMode()
	{
		int[] iMode = new int[1];
		NoiseSuppressionMode ret = null;
		mLog.logD("getNoiseSuppressionMode", "calling nativeGetNoiseSuppressionMode");

		int iResult = nativeGetNoiseSuppressionMode(iMode);
		if (iResult == 0)
		{
			ret = NoiseSuppressionMode.fromInt(iMode[0]);
			mLog.logI("getNoiseSuppressionMode", "= {0}", ret);
		}
		else
			mLog.logE("getNoiseSuppressionMode", "nativeGetNoiseSuppressionMode = {0}", iResult);

		return ret;
	}

	/**
	 * Checks the device model and product against the black listed models; the result is cached.
	 * 
	 * @return true if the device is black listed for software echo cancellation.
	 *
	 */
	public static boolean isBlackListedForEchoCancellation()
	{
		// Checks run in order: MODEL, then PRODUCT, then IsVantagePlatform(). The first match
		// decides. contains() uses equals, so only an exact, case-sensitive name counts.
		if (isBlackListedForEC == null)
		{
			boolean isBlackListed = false;
			if (Arrays.asList(BLACKLISTED_EC_MODELS).contains(Build.MODEL))
			{
				mLog.logI("isBlackListedForEchoCancellation", "{0} is blacklisted for Software Echo Cancellation!", Build.MODEL);
				isBlackListed = true;
			}
			else if (Arrays.asList(BLACKLISTED_EC_MODELS).contains(Build.PRODUCT))
			{
				mLog.logI("isBlackListedForEchoCancellation", "{0} is blacklisted for Software Echo Cancellation!", Build.PRODUCT);
				isBlackListed = true;
			}
			else if (MediaServicesInstance.IsVantagePlatform())
			{
				mLog.logI("isBlackListedForEchoCancellation", "{0} {1} is blacklisted for Software Echo Cancellation!", Build.MODEL, Build.PRODUCT);
				isBlackListed = true;
			}
			else
				mLog.logI("isBlackListedForEchoCancellation", "{0} {1} can use Software Echo Cancellation.", Build.MODEL, Build.PRODUCT);

			// Cached even when false, so later calls skip the Build checks and the log lines.
			isBlackListedForEC = isBlackListed;
		}
		return isBlackListedForEC;
	}

	/**
	 * Checks the device model and product against the black listed models; the result is cached.
	 * 
	 * @return true if the device is black listed for software automatic gain control.
	 *
	 */
	public static boolean isBlackListedForAutomaticGainControl()
	{
		// Same order and caching as the echo cancellation check, using the AGC model list.
		if (isBlackListedForAGC == null)
		{
			boolean isBlackListed = false;
			if (Arrays.asList(BLACKLISTED_AGC_MODELS).contains(Build.MODEL))
			{
				mLog.logI("isBlackListedForAutomaticGainControl", "{0} is blacklisted for Software Automatic Gain Control!", Build.MODEL);
				isBlackListed = true;
			}
			else if (Arrays.asList(BLACKLISTED_AGC_MODELS).contains(Build.PRODUCT))
			{
				mLog.logI("isBlackListedForAutomaticGainControl", "{0} is blacklisted for Software Automatic Gain Control!", Build.PRODUCT);
				isBlackListed = true;
			}
			else if (MediaServicesInstance.IsVantagePlatform())
			{
				mLog.logI("isBlackListedForAutomaticGainControl", "{0} {1} is blacklisted for Software Automatic Gain Control!", Build.MODEL, Build.PRODUCT);
				isBlackListed = true;
			}
			else
				mLog.logI("isBlackListedForAutomaticGainControl", "{0} {1} can use Software Automatic Gain Control.", Build.MODEL, Build.PRODUCT);

			isBlackListedForAGC = isBlackListed;
		}
		return isBlackListedForAGC;
	}

	/**
	 * Checks the device model and product against the black listed models; the result is cached.
	 * 
	 * @return true if the device is black listed for software noise suppression.
	 *
	 */
	public static boolean isBlackListedForNoiseSuppression()
	{
		// Same order and caching as the echo cancellation check, using the NS model list.
		if (isBlackListedForNS == null)
		{
			boolean isBlackListed = false;
			if (Arrays.asList(BLACKLISTED_NS_MODELS).contains(Build.MODEL))
			{
				mLog.logI("isBlackListedForNoiseSuppression", "{0} is blacklisted for Software Noise Suppression!", Build.MODEL);
				isBlackListed = true;
			}
			else if (Arrays.asList(BLACKLISTED_NS_MODELS).contains(Build.PRODUCT))
			{
				mLog.logI("isBlackListedForNoiseSuppression", "{0} is blacklisted for Software Noise Suppression!", Build.PRODUCT);
				isBlackListed = true;
			}
			else if (MediaServicesInstance.IsVantagePlatform())
			{
				mLog.logI("isBlackListedForNoiseSuppression", "{0} {1} is blacklisted for Software Noise Suppression!", Build.MODEL, Build.PRODUCT);
				isBlackListed = true;
			}
			else
				mLog.logI("isBlackListedForNoiseSuppression", "{0} {1} can use Software Noise Suppression.", Build.MODEL, Build.PRODUCT);

			isBlackListedForNS = isBlackListed;
		}
		return isBlackListedForNS;
	}
}

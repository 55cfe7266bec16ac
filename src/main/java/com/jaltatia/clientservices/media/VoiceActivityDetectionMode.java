package com.jaltatia.clientservices.media;

/**
 * Represents the Voice Activity Detection mode.
 *
 * @see VoIPConfigurationAudio
 */

public enum VoiceActivityDetectionMode {

	  /**
	   * VAD disabled.
	   */
	  OFF,
	  DEFAULT,
	  NORMAL,
	  LOW_BITRATE,
	  AGGRESSIVE,
	  VERY_AGGRESSIVE;

    /**
     * Cached because values() returns a fresh copy of the array on each call.
     */
    private static final VoiceActivityDetectionMode[] values = VoiceActivityDetectionMode.values();

    /**
     * Return VoiceActivityDetectionMode from integer
     * @param v integer
     * @return VoiceActivityDetectionMode for given integer
     */
    public static VoiceActivityDetectionMode fromInt(int v)
    {
        // Valid input is 0 to 5. Anything else throws ArrayIndexOutOfBoundsException.
        return values[v];
    }

    /**
     * Return integer value for VoiceActivityDetectionMode
     * @return integer value for VoiceActivityDetectionMode
     */
    public int intValue()
    {
        // The ordinal is the integer form, so reordering or inserting constants changes every
        // mapped value.
        return this.ordinal();
    }
}

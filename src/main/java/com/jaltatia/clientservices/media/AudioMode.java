package com.jaltatia.clientservices.media;

/**
 * AudioMode Enumeration
 * <br><br>
 * Audio modes with their integer values.
 *
 */
public enum AudioMode
{
	/**
	 * Indicates that audio mode is normal (outside of phone or communications)
	 */
	NORMAL(0),
	
	/**
	 * Indicates that audio mode is ringing
	 */
	RINGING(1),

	/**
	 * Indicates that audio mode is in a phone call 
	 */
	IN_CALL(2),

	/**
	 * Indicates that audio mode is in communications mode
	 */
	IN_COMMUNICATION(3);


	/**
	 * Cached copy of values(), so lookups avoid a new array each call.
	 */
	private final static AudioMode[] modes = values();

	public static AudioMode fromInt(int v)
	{
		for (AudioMode mode : modes)
		{
			if (mode.intValue() == v)
				return mode;
		}
		// Matches on the explicit value, not the ordinal; unknown values give null.
		return null;
	}

	private int m_Value;

	AudioMode(int value)
	{
		m_Value = value;
	}

	public int intValue()
	{
		return m_Value;
	}
}

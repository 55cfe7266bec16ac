package com.jaltatia.clientservices.media;

/**
 * Specifies Automatic Gain Control (AGC) mode
 */
public enum AutomaticGainControlMode
{
    /**
     * AGC off
     */
    OFF,

    /**
     * SDK default
     */
    DEFAULT,

    /**
     * Android native AGC
     */
    NATIVE,

    /**
     * Adaptive analog AGC
     */
    ADAPTIVE_ANALOG,

    /**
     * Adaptive digital AGC
     */
    ADAPTIVE_DIGITAL,

    /**
     * Fixed digital AGC
     */
    FIXED_DIGITAL;

    /**
     * Array of mode values.
     */
    private static final AutomaticGainControlMode[] values = values();

    /**
     * Returns the enum for the related Integer value
     * 
     * @return the enum for the related Integer value
     */
    public static AutomaticGainControlMode fromInt(int v)
    {
        // v is the ordinal: fromInt(2) is NATIVE, and values outside 0..5 throw
        // ArrayIndexOutOfBoundsException.
        return values[v];
    }

    /**
     * Returns the Integer value of the enum
     * 
     * @return the Integer value of the enum
     */
    public int intValue()
    {
        // AudioEffectSoftware passes this ordinal to native code, so the order of the constants
        // must stay fixed.
        return ordinal();
    }

}

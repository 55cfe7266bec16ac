package com.jaltatia.clientservices.media;

/**
 * Interface to control the use of noise suppression. NoiseSuppressionMode contains a set of presets for noise suppression.
 */
public enum NoiseSuppressionMode
{
    /**
     * Disable noise suppression.
     */
    OFF,

    /**
     * Use the default noise suppression.
     */
    DEFAULT,

    /**
     *  Use the native noise suppression.
     */
    NATIVE,

    /**
     *  Noise suppression for conferencing.
     */
    CONFERENCE,

    /**
     *  Low noise suppression.
     */
    LOW_SUPPRESSION,

    /**
     *  Moderate noise suppression.
     */
    MODERATE_SUPPRESSION,

    /**
     *  High noise suppression.
     */
    HIGH_SUPPRESSION,

    /**
     *  Very high noise suppression.
     */
    VERY_HIGH_SUPPRESSION;

    /**
     * Cached because values() returns a new copy on each call. Constants map to ints by
     * declaration order, so add new ones only at the end.
     */
    private static final NoiseSuppressionMode[] values = NoiseSuppressionMode.values();

    /**
     * Get the NoiseSuppressionMode enum corresponding to the given int value.
     * @param v int value to map to NoiseSuppressionMode.
     *
     * @return The NoiseSuppressionMode enum corresponding to the given int value.
     */
    public static NoiseSuppressionMode fromInt(int v)
    {
        // Out-of-range v throws ArrayIndexOutOfBoundsException.
        return values[v];
    }

    /**
     * Get the int value of the NoiseSuppressionMode enum.
     *
     * @return The int value of the NoiseSuppressionMode enum.
     */
    public int intValue()
    {
        return ordinal();
    }
}

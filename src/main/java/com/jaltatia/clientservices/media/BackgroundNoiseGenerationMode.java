package com.jaltatia.clientservices.media;

/**
 * Different noise generation modes.
 *
 */
public enum BackgroundNoiseGenerationMode
{
    /** Background Noise generation turned OFF. */
    OFF,
     /** DEFAULT Background Noise generation turned ON. */
    DEFAULT,
    /** Background Noise generation turned ON. */
    ON,
    /** Background Noise generation turned ON, fade-in, fade-out effect at the beginning and at the end of segments of comfort-noise. */
    FADE;


    /**
     * values() returns a new copy on every call, so the array is built once here for fromInt.
     */
    private static final BackgroundNoiseGenerationMode[] values;
    static
    {
        values = BackgroundNoiseGenerationMode.values();
    }

    /**
     * Converts an integer value to the corresponding value in the BackgroundNoiseGenerationMode enum.
     *
     * @param value Integer representation of a BackgroundNoiseGenerationMode mode.
     * @return BackgroundNoiseGenerationMode mode.
     */
    public static BackgroundNoiseGenerationMode fromInt(int value)
    {
        // The index is the declaration order, so 0 is OFF and 3 is FADE. Any other value throws
        // ArrayIndexOutOfBoundsException.
        return values[value];
    }


    /**
     * Returns the integer representation of a BackgroundNoiseGenerationMode mode.
     *
     * @return Integer representation of a BackgroundNoiseGenerationMode.
     */
    public int intValue()
    {
        // Inverse of fromInt. Reordering or inserting constants changes every integer mapping.
        return ordinal();
    }
}

package com.jaltatia.clientservices.media;

/**
 *  The Opus Audio Codec Profile.
 */
public enum OpusCodecProfileMode
{
    /**
     * Automatic Profile selection
     */
    OFF,

    /**
     * Use Opus Codec default for Opus profile.
     */
    DEFAULT,

    /**
     * Opus Constrained Narrow Band Profile.
     */
    CONSTRAINED_NARROW_BAND,

    /**
     * Opus Narrow Band Profile.
     */
    NARROW_BAND,

    /**
     * Opus Wide Band Profile.
     */
    WIDE_BAND,

    /**
     * Opus Super Wide Band Profile.
     */
    SUPER_WIDE_BAND;

    /**
     * Int mapping follows declaration order; add new constants only at the end.
     */
    private static final OpusCodecProfileMode[] values = OpusCodecProfileMode.values();

    public static OpusCodecProfileMode fromInt(int v)
    {
        // Out-of-range v throws ArrayIndexOutOfBoundsException.
        return values[v];
    }

    /**
     * Get the int value of the OpusCodecProfileMode enum.
     *
     * @return The int value of the OpusCodecProfileMode enum.
     */
    public int intValue()
    {
        return ordinal();
    }
}

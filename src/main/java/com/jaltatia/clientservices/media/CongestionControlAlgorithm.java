package com.jaltatia.clientservices.media;

/**
 * Different congestion control algorithms.
 */
public enum CongestionControlAlgorithm
{
    /**
     * CongestionControlAlgorithm is set to NONE */
    NONE,
    /**
     * CongestionControlAlgorithm is set to GOOGLE */
    GOOGLE;

    /**
     * Holds values() once, because each values() call returns a fresh array.
     */
    private static final CongestionControlAlgorithm[] values;
    static
    {
        values = CongestionControlAlgorithm.values();
    }

    /**
     * Converts an integer value to the corresponding value in the CongestionControlAlgorithm enum.
     *
     * @param value Integer representation of a CongestionControl mode.
     * @return CongestionControl mode.
     */
    public static CongestionControlAlgorithm fromInt(int value)
    {
        // Only 0 (NONE) and 1 (GOOGLE) are accepted. Anything else throws
        // ArrayIndexOutOfBoundsException.
        return values[value];
    }

    /**
     * Returns the integer representation of a CongestionControl mode.
     *
     * @return Integer representation of a CongestionControl.
     */
    public int intValue()
    {
        // Same order as fromInt. Appending a constant keeps existing numbers, but reordering
        // breaks them.
        return ordinal();
    }
}

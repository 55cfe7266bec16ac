package com.jaltatia.clientservices.media;

/**
 * CPU threshold types
 *
 */
public enum CPUThresholdType
{
    /**
     * CPU usage is below threshold.
     */
    CPU_THRESHOLD_BELOW,

    /**
     * CPU usage exceeded threshold 1.
     */
    CPU_THRESHOLD_EXCEED1,

    /**
     * CPU usage exceeded threshold 2.
     */
    CPU_THRESHOLD_EXCEED2;

    /**
     * Cached copy of values(), so fromInt does not allocate an array per call.
     */
    private static final CPUThresholdType[] values;

    static
    {
        values = CPUThresholdType.values();
    }

    /**
     * Converts an integer value to the corresponding value in the CPUThresholdType structure.
     *
     * @param value Integer representation of a CPUThresholdType.
     * @return CPUThresholdType.
     */
    public static CPUThresholdType fromInt(int value)
    {
        // Valid input is 0 to 2, with 0 meaning below threshold. Other values throw
        // ArrayIndexOutOfBoundsException.
        return values[value];
    }

    /**
     * Returns the integer representation of a CPUThresholdType.
     *
     * @return Integer representation of a CPUThresholdType.
     */
    public int intValue()
    {
        // Ordinal, matching fromInt. Moving a constant changes its number.
        return ordinal();
    }

}

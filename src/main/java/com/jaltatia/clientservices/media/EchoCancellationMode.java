package com.jaltatia.clientservices.media;

/**
 * Different echo cancellation modes.
 *
 */
public enum EchoCancellationMode
{
    /**
     * EchoCancellation is turned OFF. */
    OFF,
    /**
     * EchoCancellation is set to DEFAULT. */
    DEFAULT,
    /**
     * Echo cancellation is provided by platform's native device.  Configured
     * and enabled automatically based on device routing.
     * Media processing unit is using large buffering when this mode turned ON */
    NATIVE,
    /**
     * Echo cancellation is turned ON, Mode - Conference. */
    CONFERENCE,

    /**
     * Echo cancellation is exposed for desktops and laptops.
     * Media processing unit is using large buffering when this mode turned ON.
     * Good practice to set high values both for CPU complexity and tail length  */
    ACOUSTIC,
    /**
     * Echo cancellation is routine dependent.
     * Uses native echo cancellation only when playout is routed to earpiece,
     * otherwise uses AEC
     * Has small built-in buffering to absorb most common jitters.  */
    MOBILE;


    /**
     * Filled once, because values() would otherwise clone the array on every fromInt call.
     */
    private static final EchoCancellationMode[] values;
    static
    {
        values = EchoCancellationMode.values();
    }

    /**
     * Converts an integer value to the corresponding value in the EchoCancellationMode structure.
     *
     * @param value Integer representation of a EchoCancellationMode.
     * @return EchoCancellationMode.
     */
    public static EchoCancellationMode fromInt(int value)
    {
        // Maps 0 to OFF through 5 to MOBILE in declaration order. Negative values or values above
        // 5 throw ArrayIndexOutOfBoundsException rather than returning a default.
        return values[value];
    }

    /**
     * Returns the integer representation of a EchoCancellationMode.
     *
     * @return Integer representation of a EchoCancellationMode.
     */
    public int intValue()
    {
        // Ordinal, the inverse of fromInt. MOBILE gives 5 and fromInt(5) gives MOBILE back, so
        // reordering constants changes both sides.
        return ordinal();
    }
}

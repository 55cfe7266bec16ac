package com.jaltatia.clientservices.media;

/**
 * Different mobile build-in echo cancellation modes.
 */
public enum EchoCancellationMobileMode
{
    /**
     * EchoCancellation is set to DEFAULT. */
    DEFAULT,
    /**
     * Echo cancellation is quiet earpiece or headset mode. */
    QUIET_EARPIECE_OR_HEADSET,
    /**
     * Echo cancellation is earpiece mode. */
    EARPIECE,
    /**
     * Echo cancellation is loud_earpiece mode. */
    LOUD_EARPIECE,
    /**
     * Echo cancellation is speakerphone mode. */
    SPEAKERPHONE,
    /**
     * Echo cancellation is loud_speakerphone mode. */
    LOUD_SPEAKERPHONE;

    /**
     * Cached, since values() returns a new array on every call.
     */
    private static final EchoCancellationMobileMode[] values;
    static
    {
        values = EchoCancellationMobileMode.values();
    }

    /**
     * Converts an integer value to the corresponding value in the EchoCancellationMobileMode structure.
     *
     * @param value Integer representation of a EchoCancellationMobileMode.
     * @return EchoCancellationMobileMode.
     */
    public static EchoCancellationMobileMode fromInt(int value)
    {
        // 0 is DEFAULT and 5 is LOUD_SPEAKERPHONE. Values outside 0 to 5 throw
        // ArrayIndexOutOfBoundsException.
        return values[value];
    }

    /**
     * Returns the integer representation of a EchoCancellationMobileMode.
     *
     * @return Integer representation of a EchoCancellationMobileMode.
     */
    public int intValue()
    {
        // Returns the declaration index, the same number fromInt takes. Inserting a constant
        // shifts the number of every later mode.
        return ordinal();
    }
}

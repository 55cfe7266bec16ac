package com.jaltatia.clientservices.media;

public enum BfcpTransportMode
{
    /**
     * BFCP disabled. */
    DISABLED,
    /**
     * UDP transport is used as a fixed mode. */
    UDP_ONLY,
    /**
     * TCP transport is used as a fixed mode. */
    TCP_ONLY,
    /**
     * UDP transport is preferred, TCP is a backup solution for the call attempt. */
    UDP_PREFERRED,
    /**
     * TCP transport is preferred, UDP is a backup solution for the call attempt. */
    TCP_PREFERRED;

    /**
     * Built once, since values() clones the array on every call.
     */
    private static final BfcpTransportMode[] values;
    static
    {
        values = BfcpTransportMode.values();
    }

    /**
     * Converts an integer value to the corresponding value in the BfcpTransportMode structure.
     *
     * @param value Integer representation of a BfcpTransportMode.
     * @return BfcpTransportMode.
     */
    public static BfcpTransportMode fromInt(int value)
    {
        // 0 is DISABLED and 4 is TCP_PREFERRED. Negative or larger values throw
        // ArrayIndexOutOfBoundsException.
        return values[value];
    }


    /**
     * Returns the integer representation of a BfcpTransportMode.
     *
     * @return Integer representation of a BfcpTransportMode.
     */
    public int intValue()
    {
        // Mirrors fromInt, so the constant order is the integer encoding.
        return ordinal();
    }
}

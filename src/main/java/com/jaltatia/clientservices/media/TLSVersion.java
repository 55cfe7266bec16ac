package com.jaltatia.clientservices.media;

/**
 * Interface to control the versions of TLS
 */
public enum TLSVersion
{
    /** TLS 1.0 */
    TLS_1_0,
    /** TLS 1.1 */
    TLS_1_1,
    /** TLS 1.2 */
    TLS_1_2,
    /** TLS 1.3 */
    TLS_1_3;

    /**
     * Ints map to declaration order, so keep constants in ascending version order.
     */
    private static final TLSVersion[] values = TLSVersion.values();

    /**
     * Get the TLSVersion enum corresponding to the given int value.
     * @param v int value to map to TLSVersion.
     *
     * @return The TLSVersion enum corresponding to the given int value.
     */
    public static TLSVersion fromInt(int v)
    {
        // Out-of-range v throws.
        return values[v];
    }

    /**
     * Get the int value of the TLSVersion enum.
     *
     * @return The int value of the TLSVersion enum.
     */
    public int intValue()
    {
        return ordinal();
    }
}

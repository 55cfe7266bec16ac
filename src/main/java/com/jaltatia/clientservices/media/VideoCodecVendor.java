/*
 * Lists the video codec vendors and converts each one to and from its ordinal, so the int form
 * follows declaration order.
 */
package com.jaltatia.clientservices.media;

/**
 * Codec vendor type.
 */
public enum VideoCodecVendor
{
    VANGUARD,
    
    RADVISION
    ;
    
    private static final VideoCodecVendor[] values;
    static {
        values = values();
    }
    
    /**
     * Converts int to VideoCodecVendor enum.
     * @param v int value of VideoCodecVendor
     * @return VideoCodecVendor enum value
     */
    public static VideoCodecVendor fromInt(int v) {
        // Indexes the cached array: 0 is VANGUARD, 1 is RADVISION, and any other value throws
        // ArrayIndexOutOfBoundsException.
        return values[v];
    }
    
    /**
     * Return int representation of a enum.
     * @return int representation of a enum.
     */
    public int intValue(){
        return ordinal();
    }
}

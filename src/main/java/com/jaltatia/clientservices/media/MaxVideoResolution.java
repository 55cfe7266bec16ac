package com.jaltatia.clientservices.media;

public enum MaxVideoResolution
{
    /**
     * This is default setting, in this mode all supported by endpoint hardware and software resolutions will be used*/
    MAX_AUTO,
    /**
     * Max resolution sent/received is 1080p*/
    MAX_1080P,
    /**
     * Max resolution sent/received is 720p*/
    MAX_720P,
    /**
     * Max resolution sent/received is 480p*/
    MAX_480P,
    /**
     * Max resolution sent/received is 360p*/
    MAX_360P,
    /**
     * Max resolution sent/received is 240p*/
    MAX_240P,
    /**
     * Max resolution sent/received is 180p*/
    MAX_180P,
    /**
     * Max resolution sent/received is 90p*/
    MAX_90P;

    /**
     * Cached, because values() allocates a new array per call.
     */
    private static final MaxVideoResolution[] values;
    static
    {
        values = MaxVideoResolution.values();
    }

    /**
     * Converts an integer value to the corresponding value in the MaxVideoResolution structure.
     *
     * @param value Integer representation of a MaxVideoResolution.
     * @return MaxVideoResolution.
     */
    public static MaxVideoResolution fromInt(int value)
    {
        // 0 is MAX_AUTO, followed by decreasing caps down to 7 for MAX_90P. Values outside 0 to 7
        // throw ArrayIndexOutOfBoundsException.
        return values[value];
    }


    /**
     * Returns the integer representation of a MaxVideoResolution.
     *
     * @return Integer representation of a MaxVideoResolution.
     */
    public int intValue()
    {
        // Declaration index, so inserting a resolution between existing ones renumbers every
        // resolution after it.
        return ordinal();
    }
}

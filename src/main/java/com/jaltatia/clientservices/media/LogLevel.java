package com.jaltatia.clientservices.media;

public enum LogLevel
{
    /**
     * Only Error statements will be logged. */
    ERROR,
    /**
     * Error and Warn statements will be logged. */
    WARN,
    /**
     * Error, Warn and Info statements will be logged. */
    INFO,
    /**
     * Error, Warn, Info and Debug statements will be logged. */
    DEBUG,
    /**
     * Verbose (development level logs) statements will be logged.
     * Overwrites any other log level set for specific log IDs. */
    VERBOSE;

    /**
     * values() returns a fresh array on each call, so it is cached here.
     */
    private static final LogLevel[] values;
    static
    {
        values = LogLevel.values();
    }

    /**
     * Converts an integer value to the corresponding value in the LogLevel structure.
     *
     * @param value Integer representation of a LogLevel.
     * @return LogLevel.
     */
    public static LogLevel fromInt(int value)
    {
        // 0 is ERROR and 4 is VERBOSE. Other values throw ArrayIndexOutOfBoundsException.
        return values[value];
    }


    /**
     * Returns the integer representation of a LogLevel.
     *
     * @return Integer representation of a LogLevel.
     */
    public int intValue()
    {
        // Ordinal, so the number rises with verbosity.
        return ordinal();
    }
}

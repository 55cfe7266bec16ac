package com.jaltatia.clientservices.media.audio;

/**
 * Play audio out of specified devices.
 */
public enum AudioCapturerMode
{
    Record,					///< Play out of Record devices(i.e. headset, speaker, usb)
    Playout;				///< Play out of Playout devices(i.e. headset, speaker, usb)

    /**
     * Cached because values() copies the array on each call.
     */
    private static final AudioCapturerMode[] values = AudioCapturerMode.values();

    /**
     * Return AudioCapturerMode from integer
     * @param v integer
     * @return AudioCapturerMode for given integer
     */
    public static AudioCapturerMode fromInt(int v)
    {
        // Only 0 (Record) and 1 (Playout) are valid. Other values throw
        // ArrayIndexOutOfBoundsException.
        return values[v];
    }

    /**
     * Return integer value for AudioCapturerMode
     * @return integer value for AudioCapturerMode
     */
    public int intValue()
    {
        // The integer form is the ordinal, so the order of the constants must not change.
        return this.ordinal();
    }
}

package com.jaltatia.clientservices.media.audio;

/**
 * Merge audio affects which device audio is played out.
 */
public enum AudioMergeMode
{
    Mix,					///< Play out stream to all Record Devices(speaker, headset, USB).
    Replace;				///< Play out stream to record devices in order (USB then headset then speaker).

    /**
     * Cached because values() copies the array on each call.
     */
    private static final AudioMergeMode[] values = AudioMergeMode.values();

    /**
     * Return AudioMergeMode from integer
     * @param v integer
     * @return AudioMergeMode for given integer
     */
    public static AudioMergeMode fromInt(int v)
    {
        // Only 0 (Mix) and 1 (Replace) are valid. Other values throw
        // ArrayIndexOutOfBoundsException.
        return values[v];
    }

    /**
     * Return integer value for AudioMergeMode
     * @return integer value for AudioMergeMode
     */
    public int intValue()
    {
        // The integer form is the ordinal, so the order of the constants must not change.
        return this.ordinal();
    }
}

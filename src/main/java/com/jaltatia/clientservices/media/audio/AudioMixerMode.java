package com.jaltatia.clientservices.media.audio;

/**
 * Mixer mode.
 *
 */
public enum AudioMixerMode
{
    Record;

    private static final AudioMixerMode[] values = AudioMixerMode.values();

    /**
     * Return AudioMixerMode from integer
     * @param v integer
     * @return AudioMixerMode for given integer
     */
    public static AudioMixerMode fromInt(int v)
    {
        // Only 0 maps to a constant (Record). Any other value throws
        // ArrayIndexOutOfBoundsException.
        return values[v];
    }

    /**
     * Return integer value for AudioMixerMode
     * @return integer value for AudioMixerMode
     */
    public int intValue()
    {
        // Always 0 while Record is the only constant.
        return this.ordinal();
    }
}

package com.jaltatia.clientservices.media;

/**
 * AudioTone enum declaration
 */
public enum AudioTone
{
    /**
     * Undefined Audio AudioTone
     */
    UNDEFINED,
    /**
     * Incoming Call Audio Tone (internal)
     */
    INCOMING_CALL_INTERNAL,
    /**
     * Incoming Call Audio Tone (external)
     */
    INCOMING_CALL_EXTERNAL,
    /**
     * Incoming Call Audio Tone (timed reminder intercom)
     */
    INCOMING_CALL_INTERCOM,
    /**
     * Incoming Call Audio Tone (Autodial(priority))
     */
    INCOMING_CALL_PRIORITY,
    /**
     * Incoming Call Audio Tone (Autoanswer intercom)
     */
    INCOMING_CALL_AUTO_ANSWER,
    /**
     * Incoming Auto call back Audio Tone (special)
     */
    INCOMING_AUTO_CALL_BACK,
    /**
     * Reorder Audio Tone
     */
    REORDER,
    /**
     * Intercept Audio Tone
     */
    INTERCEPT,
    /**
     * Busy Audio Tone
     */
    BUSY,
    /**
     * Dial Call Audio Tone (stutter)
     */
    DIAL,
    /**
     * Dial (public) Call Audio Tone (continuous)
     */
    PUBLIC_DIAL,
    /**
     * Ring Back Audio Tone
     */
    RING_BACK,
    /**
     * Coverage Audio Tone
     */
    COVERAGE,
    /**
     * Call Pickup Alert Audio Tone
     */
    CALL_PICKUP_ALERT,
    /**
     * Call Pickup End Alert Audio Tone
     */
    CALL_PICKUP_END_ALERT,
    /**
     * DTMF Zero Audio Tone
     */
    DTMF_ZERO,
    /**
     * DTMF One Audio Tone
     */
    DTMF_ONE,
    /**
     * DTMF Two Audio Tone
     */
    DTMF_TWO,
    /**
     * DTMF Three Audio Tone
     */
    DTMF_THREE,
    /**
     * DTMF Four Audio Tone
     */
    DTMF_FOUR,
    /**
     * DTMF Five Audio Tone
     */
    DTMF_FIVE,
    /**
     * DTMF Six Audio Tone
     */
    DTMF_SIX,
    /**
     * DTMF Seven Audio Tone
     */
    DTMF_SEVEN,
    /**
     * DTMF Eight Audio Tone
     */
    DTMF_EIGHT,
    /**
     * DTMF Nine Audio Tone
     */
    DTMF_NINE,
    /**
     * DTMF Star Audio Tone
     */
    DTMF_STAR,
    /**
     * DTMF Pound Audio Tone
     */
    DTMF_POUND,
    /**
     * DTMF A Audio Tone
     */
    DTMF_A,
    /**
     * DTMF B Audio Tone
     */
    DTMF_B,
    /**
     * DTMF C Audio Tone
     */
    DTMF_C,
    /**
     * DTMF D Audio Tone
     */
    DTMF_D,
    /**
     * DTMF Pause Audio Tone
     */
    DTMF_PAUSE,
    /**
     * Button Click Audio Tone
     */
    BUTTON_CLICK_EFFECT,
    /**
     * Generic error beep tone.
     */
    ERROR_BEEP;

    /**
     * Array of audio tone values.
     */
    private static final AudioTone[] values = values();

    /**
     * Returns audio tone value that corresponds to the passed in integer.
     *
     * @param v - int value
     *
     * @return audio tone enum value
     */
    public static AudioTone fromInt(int v)
    {
        // v is the ordinal, so fromInt(16) is DTMF_ZERO. Values outside 0..34 throw
        // ArrayIndexOutOfBoundsException instead of returning UNDEFINED.
        return values[v];
    }

    /**
     * Returns int value that corresponds to the audio tone.
     *
     * @return int value of the audio tone enum
     */
    public int intValue()
    {
        // The ordinal is the numeric value, so inserting or reordering constants changes every
        // number that intValue() and fromInt() use. Append new tones only at the end.
        return ordinal();
    }
}

/*
 * Lists audio codecs whose integer form is the declaration position, so fromInt(3) gives G722_1
 * and out-of-range values throw.
 */
package com.jaltatia.clientservices.media;

@SuppressWarnings("SpellCheckingInspection")
public enum AudioCodec {
    G711A,
    G711U,
    G722,
    G722_1,
    G729,
    G729_A,
    G726_32,
    ISAC,
    OPUS;

    private static final AudioCodec[] values = AudioCodec.values();

    public static AudioCodec fromInt(int v) {
        return values[v];
    }

    public int intValue() {
        return ordinal();
    }
}

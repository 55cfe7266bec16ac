/*
 * Maps acoustic profile modes to and from integers by declaration order, so reordering the
 * constants changes every stored value.
 */
package com.jaltatia.clientservices.media;

public enum AcousticProfileMode {
    NONE,
    BLUETOOTH_HEADSET,
    WIRED_HEADSET,
    HANDSET,
    SPEAKER;

    private static final AcousticProfileMode[] values = AcousticProfileMode.values();

    public static AcousticProfileMode fromInt(int v) {
        return values[v];
    }

    public int intValue() {
        return ordinal();
    }

}

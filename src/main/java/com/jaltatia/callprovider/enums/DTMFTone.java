/*
 * Sixteen keypad tones, namely ten digits, STAR, POUND and A to D, for CallProvider.sendDTMF.
 */
package com.jaltatia.callprovider.enums;

/**
 * DTMF tones; the names are those of the client services' DTMFType.
 */
public enum DTMFTone {
    ZERO,
    ONE,
    TWO,
    THREE,
    FOUR,
    FIVE,
    SIX,
    SEVEN,
    EIGHT,
    NINE,
    STAR,
    POUND,
    A,
    B,
    C,
    D
}

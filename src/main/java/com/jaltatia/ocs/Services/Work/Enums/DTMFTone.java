/*
 * Sixteen tones are declared, in order: the digits, then STAR, POUND, and the letters A to D.
 */
package com.jaltatia.ocs.Services.Work.Enums;

/**
 * DTMF tones; the names are the call provider's.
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

/*
 * Argument of Call.sendDTMF. Ordinals 0 to 9 are ZERO to NINE, and A to D come last.
 */
package com.jaltatia.clientservices.call;

/**
 * A DTMF digit sent in a call; its ordinal goes to the core.
 */
public enum DTMFType
{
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

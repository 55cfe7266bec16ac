/*
 * Used by Call.addRemoteAddressDigit. Ordinals 0 to 9 are ZERO to NINE, so the constants must not
 * be reordered.
 */
package com.jaltatia.clientservices.call;

/**
 * A digit added to the remote address while dialling; its ordinal goes to the core.
 */
public enum AddressDigit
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
    PLUS,
    PAUSE
}

/*
 * Passed to the two-argument Call.deny. Keep the constant order fixed.
 */
package com.jaltatia.clientservices.call;

/**
 * Reason sent when an incoming call is denied; its ordinal goes to the core.
 */
public enum CallDenialReason
{
    UNDEFINED,
    BUSY,
    DECLINED
}

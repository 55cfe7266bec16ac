/*
 * Returned by Call.getPrecedenceLevel and reported through onCallPrecedenceLevelChanged.
 */
package com.jaltatia.clientservices.call;

/**
 * Precedence level of a call.
 */
public enum CallPrecedenceLevel
{
    NOT_SPECIFIED,
    ROUTINE,
    PRIORITY,
    IMMEDIATE,
    FLASH,
    FLASH_OVERRIDE
}

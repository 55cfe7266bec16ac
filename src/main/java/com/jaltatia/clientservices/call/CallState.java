/*
 * Returned by Call.getState. The constants follow a call from IDLE through establishment to ENDED
 * or FAILED.
 */
package com.jaltatia.clientservices.call;

/**
 * State of a call.
 */
public enum CallState
{
    IDLE,
    INITIATING,
    ALERTING,
    REMOTE_ALERTING,
    ESTABLISHED,
    HELD,
    RENEGOTIATING,
    FAR_END_RENEGOTIATING,
    IGNORED,
    ENDING,
    ENDED,
    FAILED
}

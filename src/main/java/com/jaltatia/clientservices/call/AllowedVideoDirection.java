/*
 * Returned by Call.getAllowedVideoDirection and reported to listeners whenever it changes.
 */
package com.jaltatia.clientservices.call;

/**
 * Video directions the far end allows on a call.
 */
public enum AllowedVideoDirection
{
    NONE,
    SEND_ONLY,
    RECEIVE_ONLY,
    SEND_RECEIVE
}

/*
 * Reason codes for a disabled video channel; UNKNOWN means no specific cause is given.
 */
package com.jaltatia.clientservices.call;

/**
 * Why a video channel is disabled.
 */
public enum VideoDisabledReason
{
    UNKNOWN,
    CAMERA_UNAVAILABLE,
    LOW_BANDWIDTH,
    DISABLED_BY_SERVER
}

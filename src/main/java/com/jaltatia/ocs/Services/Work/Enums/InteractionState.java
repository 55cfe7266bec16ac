/*
 * Seven plain constants; their declaration order gives them ordinal values 0 to 6.
 */
package com.jaltatia.ocs.Services.Work.Enums;

/**
 * State of an interaction; the names are the call provider's.
 */
public enum InteractionState {
    IDLE,
    INITIATING,
    REMOTE_ALERTING,
    ACTIVE,
    HELD,
    ENDED,
    FAILED
}

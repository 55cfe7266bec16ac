/*
 * Coarser than CallState: renegotiation counts as ACTIVE, and every unlisted state counts as
 * ENDED.
 */
package com.jaltatia.callprovider.enums;

/**
 * State of an interaction (a call), as {@link com.jaltatia.callprovider.cp.parsers.CallStateParser}
 * gives it from the call's state.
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

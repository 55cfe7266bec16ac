/*
 * Stateless mapping from the client services CallState to the provider's coarser InteractionState;
 * the class has no fields, so one instance can be shared.
 */
package com.jaltatia.callprovider.cp.parsers;

import com.jaltatia.callprovider.enums.InteractionState;
import com.jaltatia.clientservices.call.CallState;

/**
 * Maps the state of a call to the state of the interaction.
 */
public class CallStateParser {

    /**
     * Renegotiation keeps the call ACTIVE; an ignored or ending call is ENDED.
     *
     * @param callState the call's state
     * @return the interaction state, null for a null call state
     */
    public InteractionState parse(CallState callState) {
        // A switch on a null enum would throw NullPointerException, so null is handled first.
        if (callState == null) {
            return null;
        }
        switch (callState) {
            case IDLE:
                return InteractionState.IDLE;
            case INITIATING:
            case ALERTING:
                // ALERTING is reported as INITIATING, because InteractionState has no separate
                // alerting value.
                return InteractionState.INITIATING;
            case REMOTE_ALERTING:
                return InteractionState.REMOTE_ALERTING;
            case ESTABLISHED:
            case RENEGOTIATING:
            case FAR_END_RENEGOTIATING:
                return InteractionState.ACTIVE;
            case HELD:
                return InteractionState.HELD;
            case FAILED:
                return InteractionState.FAILED;
            // Every state not listed, including any CallState value added later, lands here as
            // ENDED.
            default:
                return InteractionState.ENDED;
        }
    }
}

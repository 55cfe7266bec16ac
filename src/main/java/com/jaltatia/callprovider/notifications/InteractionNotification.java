/*
 * Event value whose event is fixed at construction, while the error and end reason are added by
 * chained calls, e.g. new
 * InteractionNotification(Event.ENDED).withCallEndReason(CallEndReason.CALL_ENDED_LOCALLY).
 * EventBus hands the same object to every subscriber, so it must not be changed after it is
 * posted.
 */
package com.jaltatia.callprovider.notifications;

import com.jaltatia.callprovider.enums.CallEndReason;
import com.jaltatia.callprovider.enums.InteractionError;

/**
 * A change of the call, posted on EventBus by the call handler.
 */
public class InteractionNotification {

    /**
     * Hold and unhold are reported separately for this side and for the far side.
     */
    public enum Event {
        INITIATING,
        REMOTE_ALERTING,
        REDIRECTED,
        QUEUED,
        ACTIVE,
        REMOTE_ADDRESS_CHANGED,
        HELD,
        UNHELD,
        HELD_REMOTELY,
        UNHELD_REMOTELY,
        ENDED,
        FAILED,
        CALL_SERVICE_AVAILABLE,
        CALL_SERVICE_UNAVAILABLE
    }

    private final Event mEvent;
    /**
     * Both stay null unless a with method sets them, and a later call replaces the earlier value.
     */
    private InteractionError mError;
    private CallEndReason mCallEndReason;

    public InteractionNotification(Event event) {
        mEvent = event;
    }

    /**
     * @param error the error of a FAILED event
     * @return this notification
     */
    public InteractionNotification withError(InteractionError error) {
        mError = error;
        return this;
    }

    /**
     * @param callEndReason the reason of an ENDED event
     * @return this notification
     */
    public InteractionNotification withCallEndReason(CallEndReason callEndReason) {
        mCallEndReason = callEndReason;
        return this;
    }

    public Event getEvent() {
        return mEvent;
    }

    /**
     * @return the error, or null when the event is not a failure
     */
    public InteractionError getError() {
        return mError;
    }

    /**
     * @return the end reason, or null when the event is not ENDED
     */
    public CallEndReason getCallEndReason() {
        return mCallEndReason;
    }
}

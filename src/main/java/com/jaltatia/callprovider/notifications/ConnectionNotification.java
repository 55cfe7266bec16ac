/*
 * Immutable event value; the one-argument constructor leaves the error null. ClientHandler posts
 * CONNECTING and CONNECTED without an error, and DISCONNECTED_WITH_ERROR with one from its error
 * mapping.
 */
package com.jaltatia.callprovider.notifications;

import com.jaltatia.callprovider.enums.InteractionError;

/**
 * The provider's connection to the gateway, posted on EventBus by the client handler.
 */
public class ConnectionNotification {

    public enum Event {
        CONNECTING,
        CONNECTED,
        DISCONNECTED_WITH_ERROR
    }

    private final Event mEvent;
    private final InteractionError mError;

    public ConnectionNotification(Event event) {
        this(event, null);
    }

    public ConnectionNotification(Event event, InteractionError error) {
        mEvent = event;
        mError = error;
    }

    public Event getEvent() {
        return mEvent;
    }

    /**
     * @return the error of DISCONNECTED_WITH_ERROR, null otherwise
     */
    public InteractionError getError() {
        return mError;
    }
}

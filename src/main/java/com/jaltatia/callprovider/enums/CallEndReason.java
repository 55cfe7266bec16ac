/*
 * Tells a hang-up on this side apart from a disconnection.
 */
package com.jaltatia.callprovider.enums;

/**
 * Why a call ended, as reported with {@link com.jaltatia.callprovider.notifications.InteractionNotification.Event#ENDED}.
 */
public enum CallEndReason {
    CALL_ENDED_LOCALLY,
    CALL_DISCONNECTED
}

/*
 * Given to CallListener.onCallEnded to tell a local hang-up apart from a disconnect.
 */
package com.jaltatia.clientservices.call;

/**
 * Why a call ended.
 */
public enum CallEndReason
{
    CALL_ENDED_LOCALLY,
    CALL_DISCONNECTED
}

/*
 * Reported to listeners through CallListener.onCallRecordingStateChanged.
 */
package com.jaltatia.clientservices.call;

/**
 * Recording state of a call.
 */
public enum CallRecordingState
{
    OFF,
    ON,
    PAUSED
}

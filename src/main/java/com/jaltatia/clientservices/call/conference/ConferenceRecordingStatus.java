/*
 * Three recording states, with PAUSED kept apart from OFF.
 */
package com.jaltatia.clientservices.call.conference;

/**
 * Recording status of a conference.
 */
public enum ConferenceRecordingStatus
{
    OFF,
    ON,
    PAUSED
}

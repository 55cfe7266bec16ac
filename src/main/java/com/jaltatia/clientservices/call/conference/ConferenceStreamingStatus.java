/*
 * Three streaming states, with PAUSED kept apart from OFF.
 */
package com.jaltatia.clientservices.call.conference;

/**
 * Streaming status of a conference.
 */
public enum ConferenceStreamingStatus
{
    OFF,
    ON,
    PAUSED
}

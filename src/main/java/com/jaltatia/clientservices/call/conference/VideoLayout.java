/*
 * Conference video layouts: active speaker, continuous presence, or NONE.
 */
package com.jaltatia.clientservices.call.conference;

/**
 * Video layout of a conference.
 */
public enum VideoLayout
{
    NONE,
    ACTIVE_SPEAKER,
    CONTINUOUS_PRESENCE
}

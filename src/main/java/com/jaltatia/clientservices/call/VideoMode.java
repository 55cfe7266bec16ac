/*
 * Used by Call.getVideoMode, setVideoMode and acceptVideo, and in remote video mode requests.
 */
package com.jaltatia.clientservices.call;

/**
 * Video mode of a call, as requested or negotiated.
 */
public enum VideoMode
{
    NONE,
    SEND_RECEIVE,
    SEND_ONLY,
    RECEIVE_ONLY,
    INACTIVE,
    DISABLE
}

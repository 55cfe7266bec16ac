/*
 * Direction of the call's video, used by CallProvider.setVideoMode and getVideoMode.
 */
package com.jaltatia.callprovider.enums;

/**
 * Video mode of a call; the names are those of the client services' VideoMode.
 */
public enum VideoMode {
    NONE,
    SEND_RECEIVE,
    SEND_ONLY,
    RECEIVE_ONLY,
    INACTIVE,
    DISABLE
}

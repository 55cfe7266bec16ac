/*
 * MediaChannel uses it for both the requested and the negotiated direction.
 */
package com.jaltatia.clientservices.call;

/**
 * Direction of a media channel.
 */
public enum MediaDirection
{
    UNDEFINED,
    SEND_RECEIVE,
    SEND_ONLY,
    RECEIVE_ONLY,
    INACTIVE
}

/*
 * getRequestedDirection returns what setRequestedDirection stored. getNegotiatedDirection returns
 * what both ends agreed, which may differ.
 */
package com.jaltatia.clientservices.call;

/**
 * A media channel of a call, identified by its channel id.
 */
public interface MediaChannel
{
    void setRequestedDirection(MediaDirection direction);

    MediaDirection getRequestedDirection();

    MediaDirection getNegotiatedDirection();

    int getChannelId();
}

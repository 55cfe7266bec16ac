/*
 * Two-state flag that stays NORMAL unless video is overloaded.
 */
package com.jaltatia.clientservices.call;

/**
 * Whether video of a channel is limited because the device is overloaded.
 */
public enum OverloadVideoStatus
{
    NORMAL,
    OVERLOADED
}

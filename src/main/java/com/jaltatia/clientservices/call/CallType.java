/*
 * Returned by Call.getCallType for each call.
 */
package com.jaltatia.clientservices.call;

/**
 * How a call is signalled: by SIP, or over HTTP through a gateway.
 */
public enum CallType
{
    SIP,
    HTTP
}

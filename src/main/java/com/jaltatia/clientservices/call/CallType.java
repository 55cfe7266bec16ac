package com.jaltatia.clientservices.call;

/**
 * Kind of a call.
 */
public enum CallType
{
    SIP,
    HTTP_MEETME_CALLTYPE
}

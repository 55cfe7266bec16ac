/*
 * Returned by Call.getSupervisorCallType; NONE means the call has no supervisor role.
 */
package com.jaltatia.clientservices.call;

/**
 * Supervisor role of a call.
 */
public enum SupervisorCallType
{
    NONE,
    OBSERVE,
    COACH,
    BARGE_IN
}

/*
 * Given with onCallPreempted and returned by Call.getPreemptionReason.
 */
package com.jaltatia.clientservices.call;

/**
 * Why a call was preempted.
 */
public enum CallPreemptionReason
{
    NONE,
    NETWORK_PREEMPTION,
    USER_PREEMPTION
}

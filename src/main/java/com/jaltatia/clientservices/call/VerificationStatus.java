/*
 * Returned by Call.getVerificationStatus and reported through onCallVerificationStatusChanged.
 */
package com.jaltatia.clientservices.call;

/**
 * Caller verification status of a call.
 */
public enum VerificationStatus
{
    NOT_AVAILABLE,
    PASSED,
    FAILED
}

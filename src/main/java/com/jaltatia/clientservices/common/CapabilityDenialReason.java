package com.jaltatia.clientservices.common;

/**
 * Why a {@link Capability} is denied.
 */
public enum CapabilityDenialReason {
    /** The operation is not allowed in the current state. */
    INVALID_STATE
}

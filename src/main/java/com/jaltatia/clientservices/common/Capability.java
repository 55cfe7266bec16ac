/*
 * Immutable allowed-or-denied answer in which the denial reason is itself the flag. A null reason
 * means allowed, so new Capability() and new Capability(null) are the same allowed value. new
 * Capability(INVALID_STATE) is denied and reports that reason.
 */
package com.jaltatia.clientservices.common;

/**
 * Tells whether an operation is allowed now and, if not, why.
 */
public class Capability {
    private final CapabilityDenialReason mDenialReason;

    /**
     * Creates an allowed capability.
     */
    public Capability() {
        this(null);
    }

    /**
     * Creates a denied capability.
     *
     * @param denialReason why the operation is not allowed; null makes an allowed capability
     */
    public Capability(CapabilityDenialReason denialReason) {
        mDenialReason = denialReason;
    }

    /**
     * @return true if the operation is allowed
     */
    public boolean isAllowed() {
        return mDenialReason == null;
    }

    /**
     * @return why the operation is not allowed, or null if it is allowed
     */
    public CapabilityDenialReason getDenialReason() {
        return mDenialReason;
    }
}

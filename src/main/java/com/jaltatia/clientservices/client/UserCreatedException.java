/*
 * Checked exception that carries the reason a user was not created. The message names the reason,
 * so INTERNAL_ERROR gives "User not created: INTERNAL_ERROR", and getFailureReason returns the
 * enum for code that branches on it.
 */
package com.jaltatia.clientservices.client;

/**
 * A user could not be created.
 */
public class UserCreatedException extends Exception {

    /**
     * Why the user was not created.
     */
    public enum FailureReason {
        INTERNAL_ERROR,
        INVALID_CONFIGURATION
    }

    private final FailureReason mFailureReason;

    public UserCreatedException(FailureReason failureReason) {
        super("User not created: " + failureReason);
        mFailureReason = failureReason;
    }

    public FailureReason getFailureReason() {
        return mFailureReason;
    }
}

/*
 * Immutable prefix object handed to log calls so that each line names the native request it
 * belongs to. It formats only when it is turned into text.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

/**
 * Log prefix naming the native request a log line belongs to.
 */
final class RequestIdLogger {

    private final int mRequestId;

    private RequestIdLogger(int requestId) {
        mRequestId = requestId;
    }

    /**
     * @param requestId id of the native request
     * @return a prefix that prints as "[requestId=N] "
     */
    static RequestIdLogger create(int requestId) {
        return new RequestIdLogger(requestId);
    }

    @Override
    public String toString() {
        // For request id 42 this gives "[requestId=42] ", and the trailing space separates it from
        // the message.
        return "[requestId=" + mRequestId + "] ";
    }
}

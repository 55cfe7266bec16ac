/*
 * Checked exception for capture failures. The two-argument constructor keeps the underlying error
 * as the cause, so its stack trace stays available.
 */
package com.jaltatia.clientservices.media.capture;

/**
 * Reports a failure of a video capture operation, such as a camera that cannot be queried,
 * opened or started.
 */
public class VideoCaptureException extends Exception {

    /**
     * @param message Description of the failure.
     */
    public VideoCaptureException(String message) {
        super(message);
    }

    /**
     * @param message Description of the failure.
     * @param cause The error that caused the failure.
     */
    public VideoCaptureException(String message, Throwable cause) {
        // Use this form when wrapping an exception thrown by the platform camera code, so the
        // original error is not lost.
        super(message, cause);
    }
}

package com.jaltatia.clientservices.media.capture;

/**
 * Receives the result of an asynchronous capture operation, such as
 * {@link VideoCaptureController#useVideoCamera}. Both methods are called on the main thread.
 */
public interface VideoCaptureCompletionHandler {

    /**
     * The operation completed.
     */
    void onSuccess();

    /**
     * The operation failed.
     *
     * @param e Describes the failure.
     */
    void onError(VideoCaptureException e);
}

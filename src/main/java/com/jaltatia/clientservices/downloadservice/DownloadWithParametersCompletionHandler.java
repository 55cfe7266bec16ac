/*
 * Outcome callback for a request made with optional parameters. Success also delivers
 * DownloadResultArgs, so a caller checks isNotModified before using a result that may be empty.
 */
package com.jaltatia.clientservices.downloadservice;

/**
 * Result of a download request made with {@link DownloadOptionalParameters}.
 *
 * @param <T> what is downloaded: bytes, text or a file
 */
public interface DownloadWithParametersCompletionHandler<T>
{
    /**
     * @param result     what was downloaded; empty or null when the server answered not modified
     * @param resultArgs ETag, not-modified and location of the answer
     */
    void onSuccess(T result, DownloadResultArgs resultArgs);

    void onError(DownloadServiceError error);
}

/*
 * Outcome callback for a plain download: the typed result on success, or a DownloadServiceError on
 * failure.
 */
package com.jaltatia.clientservices.downloadservice;

/**
 * Result of a download request.
 *
 * @param <T> what is downloaded: bytes, text or a file
 */
public interface DownloadCompletionHandler<T>
{
    void onSuccess(T result);

    void onError(DownloadServiceError error);
}

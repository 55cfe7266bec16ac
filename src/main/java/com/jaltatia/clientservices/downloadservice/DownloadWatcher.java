package com.jaltatia.clientservices.downloadservice;

/**
 * Watches one download request.
 */
public interface DownloadWatcher
{
    /**
     * Cancel the request; its handler is told {@link DownloadServiceError#CANCELLED}.
     */
    void cancel();
}

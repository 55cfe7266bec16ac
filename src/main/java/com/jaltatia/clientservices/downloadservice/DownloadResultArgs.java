/*
 * Read-only metadata of a download answer: the ETag, a not-modified flag, the final URL, and
 * whether the move was permanent.
 */
package com.jaltatia.clientservices.downloadservice;

import java.net.URL;

/**
 * Result arguments of a download performed with optional parameters.
 */
public interface DownloadResultArgs
{
    String getETag();

    boolean isNotModified();

    URL getActualLocationURL();

    boolean isMovedPermanently();
}

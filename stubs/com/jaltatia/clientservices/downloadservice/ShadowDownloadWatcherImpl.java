package com.jaltatia.clientservices.downloadservice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core's side of DownloadWatcherImpl: cancel reaches the request of
 * that id and URL in the core's download service (ShadowDownloadServiceImpl), which stops it and
 * reports CANCELLED.
 */
@Implements(className = "com.jaltatia.clientservices.downloadservice.DownloadWatcherImpl")
public class ShadowDownloadWatcherImpl
{
    @Implementation
    protected void nativeCancel(long nativeStorage, String url, long requestId)
    {
        ShadowDownloadServiceImpl.cancel(nativeStorage, url, requestId);
    }
}

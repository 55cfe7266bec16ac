package com.jaltatia.clientservices.downloadservice;

/**
 * Used for retrieving data from a URL we need to have this object.
 *
 * A watcher is returned when a download is started and is used to manage the download.
 */
public class DownloadWatcherImpl implements DownloadWatcher {

    /**
     * Native storage.
     */
    private long mNativeStorage = 0;

    /**
     * Request ID to download a file.
     */
    private long mRequestId;

    /**
     * The URL string.
     */
    private String mUrl;

    /**
     * Construct Download watcher.
     * @param downloadServiceNative The download service native.
     * @param url The url.
     * @param requestId request ID of the downloader.
     */
    protected DownloadWatcherImpl(final long downloadServiceNative, final String url, final long requestId) {
        mRequestId = requestId;
        this.mNativeStorage = downloadServiceNative;
        mUrl = url;
    }

    /**
     * Native download watcher is available or not.
     *
     * @return True when native download watcher was initialized.
     */
    private boolean hasNativeDownloadWatcher() {
        // A zero handle means no native object, and cancel() then does nothing.
        return mNativeStorage != 0;
    }

    /**
     * Cancels the download request that this watcher is watching.
     */
    @Override
    public void cancel() {
        // Cancel this downloader with the URL.
        if (hasNativeDownloadWatcher()) {
            // Both the URL and the request id go to native code. The id matches the start request
            // only because DownloadServiceImpl gives the watcher the counter value before
            // incrementing it.
            nativeCancel(mNativeStorage, mUrl, mRequestId);
        }
    }

    /**
     * Native for cancel the download.
     * @param nativeStorage The native storage.
     * @param url URL locating the data.
     * @param requestId Request ID to identify the request to be canceled.
     */
    private native void nativeCancel(long nativeStorage, String url, long requestId);
}

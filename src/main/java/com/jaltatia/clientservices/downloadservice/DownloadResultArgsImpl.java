package com.jaltatia.clientservices.downloadservice;

import com.jaltatia.clientservices.client.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Result arguments of a download performed with optional parameters.
 */
public class DownloadResultArgsImpl implements DownloadResultArgs {

    /**
     * ETag value from the result.
     */
    private String mETag;

    /**
     * Is not modified.
     */
    private boolean mIsNotModified;

    /**
     * Actual location URL.
     */
    private URL mActualLocationURL;

    /**
     * Is moved permanently flag.
     */
    private boolean mIsMovedPermanently;

    /**
     * Constructor.
     */
    public DownloadResultArgsImpl() {
        // These are the defaults seen by a result whose fields are never set: empty ETag, not
        // modified false, no URL, not moved.
        mETag = "";
        mIsNotModified = false;
        mActualLocationURL = null;
        mIsMovedPermanently = false;
    }

    /**
     * Get ETag from the result.
     * @return The ETag returned in the server response when downloading the data
     */
    @Override public String getETag() {
        return mETag;
    }

    /**
     * Inform the DownloadRequest that the data on the server has not been modified.
     *
     * This can occur when a eTag is queried along with DownloadOptionalParameters.
     *
     * @return true if the downloaded data is not new, false otherwise
     */
    @Override
    public boolean isNotModified() {
        return mIsNotModified;
    }

    /**
     * Get actual location URL.
     * @return The actual URL that data is obtained from.
     */
    @Override
    public URL getActualLocationURL() {
            return mActualLocationURL;
    }

    /**
     * Inform user that the location of the updated resources have been moved permanently.
     *
     * This can occur when a moved permanently response is returned by the server
     * (see getActualLocationURL()).
     *
     * @return true when the server responds with a permanently moved status code, false otherwise
     */
    @Override
    public boolean isMovedPermanently() {
        return mIsMovedPermanently;
    }

    /**
     * Set actual location URL.
     * @param actualLocationURL The actual URL that data is obtained from.
     */
    private void setActualLocationURL(final String actualLocationURL) {
        // Null, empty and malformed inputs all end as a null URL, so getActualLocationURL() cannot
        // tell them apart.
        if(actualLocationURL == null || actualLocationURL.isEmpty()) {
            mActualLocationURL = null;
        } else {
            try {
                mActualLocationURL = new URL(actualLocationURL);
            } catch (MalformedURLException e) {
                // A malformed URL is only logged, not thrown, so the caller of the setter never
                // sees the failure.
                Log.e("DownloadResultArgsImpl::setActualLocationURL() URL is malformed: " +
                      actualLocationURL + " exception: " + e.toString());
                mActualLocationURL = null;
            }
        }
    }
}

package com.jaltatia.clientservices.downloadservice;

/**
 * Optional parameters for a download request.
 */
public class DownloadOptionalParameters {

    /**
     * ETag value.
     */
    private String mETag;

    /**
     * Constructor.
     */
    public DownloadOptionalParameters() {
        // The ETag defaults to an empty string, not null.
        mETag = "";
    }

    /**
     * Get ETag from the download parameters.
     * @return ETag
     */
    public String getETag() {
        return mETag;
    }

    /**
     * Set ETag to the download parameters.
     * @param eTag ETag
     */
    public void setETag(final String eTag) {
        // Stored as given; null is not turned back into an empty string.
        mETag = eTag;
    }

}

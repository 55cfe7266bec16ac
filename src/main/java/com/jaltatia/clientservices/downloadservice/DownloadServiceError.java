/*
 * Failure reasons a download handler receives; CANCELLED is the one given after
 * DownloadWatcher.cancel.
 */
package com.jaltatia.clientservices.downloadservice;

/**
 * Why a download failed.
 */
public enum DownloadServiceError
{
    FAILED,
    CANCELLED,
    NOT_FOUND,
    AUTHENTICATION_FAILURE,
    SERVER_ERROR,
    INVALID_DESTINATION
}

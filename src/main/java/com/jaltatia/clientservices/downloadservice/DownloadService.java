/*
 * Three kinds of request, each in a plain form and in a form that takes
 * DownloadOptionalParameters. The plain forms answer through a DownloadCompletionHandler. The
 * parameter forms answer through a DownloadWithParametersCompletionHandler, which also receives
 * DownloadResultArgs. The handler's type parameter fixes the result: byte[] for data, String for
 * text, File for a downloaded file.
 */
package com.jaltatia.clientservices.downloadservice;

import java.io.File;
import java.net.URL;

/**
 * Retrieves data or text from a URL, or downloads a file from a URL into a directory. Each request
 * returns a {@link DownloadWatcher} that can cancel it (null when the URL is missing, after the
 * handler has been told FAILED); the result reaches the completion handler.
 */
public interface DownloadService
{
    DownloadWatcher retrieveDataFromUrl(DownloadServiceConfiguration downloadServiceConfiguration, URL sourceURL,
            DownloadCompletionHandler<byte[]> completionHandler);

    DownloadWatcher retrieveDataFromUrl(DownloadServiceConfiguration downloadServiceConfiguration, URL sourceURL,
            DownloadOptionalParameters optionalParameters, DownloadWithParametersCompletionHandler<byte[]> completionHandler);

    DownloadWatcher retrieveTextFromUrl(DownloadServiceConfiguration downloadServiceConfiguration, URL sourceURL,
            DownloadCompletionHandler<String> completionHandler);

    DownloadWatcher retrieveTextFromUrl(DownloadServiceConfiguration downloadServiceConfiguration, URL sourceURL,
            DownloadOptionalParameters optionalParameters, DownloadWithParametersCompletionHandler<String> completionHandler);

    /**
     * destinationDirectory names the directory the file goes into; the File passed to the handler
     * is the downloaded file itself.
     */
    DownloadWatcher downloadFile(DownloadServiceConfiguration downloadServiceConfiguration, URL sourceURL, String destinationDirectory,
            DownloadCompletionHandler<File> completionHandler);

    DownloadWatcher downloadFile(DownloadServiceConfiguration downloadServiceConfiguration, URL sourceURL, String destinationDirectory,
            DownloadOptionalParameters optionalParameters, DownloadWithParametersCompletionHandler<File> completionHandler);
}

package com.jaltatia.clientservices.downloadservice;

import java.io.File;
import java.net.URL;

/**
 * Retrieves data or text from a URL or downloads data from a URL.
 */
public class DownloadServiceImpl implements DownloadService {

    /**
     * Identifier for the next download request.
     */
    private static long nextUniqueID = 0;

    /**
     * Native storage.
     */
    private long mNativeStorage = 0;

    /**
     * nextUniqueID is static and shared by every instance, and ++ is not atomic. Requests started
     * from several threads at once need outside synchronization to get distinct ids.
     */
    @Override
    public DownloadWatcher retrieveDataFromUrl(final DownloadServiceConfiguration downloadServiceConfiguration, final URL sourceURL,
                                               final DownloadCompletionHandler<byte[]> completionHandler) {
        // A null URL maps to an empty string so that the check below takes the error branch.
        final String sourceURLString = sourceURL != null ? sourceURL.toString() : "";
        if (sourceURL != null && !sourceURLString.isEmpty()) {
            // Format URL
            String nativeSourceUrlString = sourceURLString.replaceAll(" ", "%20");

            // Generate the DownloadWatcher instance.
            final DownloadWatcher watcher = new DownloadWatcherImpl(mNativeStorage, nativeSourceUrlString, nextUniqueID);
            // Generate unique request ID.
            final long requestId = nextUniqueID++;

            // The same id given to the watcher identifies this request in native code.
            nativeRetrieveDataFromUrl(downloadServiceConfiguration, nativeSourceUrlString, requestId, completionHandler);

            return watcher;
        } else {
            // The error is reported on the caller's thread before null is returned. A null
            // completion handler here throws NullPointerException, unlike the callbacks, which
            // skip a null handler.
            completionHandler.onError(DownloadServiceError.FAILED);
            return null;
        }
    }

    @Override
    public DownloadWatcher retrieveDataFromUrl(final DownloadServiceConfiguration downloadServiceConfiguration, final URL sourceURL,
            final DownloadOptionalParameters optionalParameters, final DownloadWithParametersCompletionHandler<byte[]> completionHandler) {
        final String sourceURLString = sourceURL != null ? sourceURL.toString() : "";

        if (sourceURL != null && !sourceURLString.isEmpty()) {
            // Format URL
            String nativeSourceUrlString = sourceURLString.replaceAll(" ", "%20");

            // Generate the DownloadWatcher instance.
            final DownloadWatcher watcher = new DownloadWatcherImpl(mNativeStorage, nativeSourceUrlString, nextUniqueID);
            // The post-increment passes the value the watcher already holds. With the counter at
            // 5, both get 5 and the counter becomes 6.
            nativeRetrieveDataFromUrlWithParameters(downloadServiceConfiguration, nativeSourceUrlString, optionalParameters, nextUniqueID++, completionHandler);
            return watcher;
        } else {
            // Same as the other overloads: a synchronous error and a null watcher, with no null
            // check on the handler.
            completionHandler.onError(DownloadServiceError.FAILED);
            return null;
        }
    }

    @Override
    public DownloadWatcher retrieveTextFromUrl(final DownloadServiceConfiguration downloadServiceConfiguration, final URL sourceURL,
            final DownloadCompletionHandler<String> completionHandler) {
        final String sourceURLString = sourceURL != null ? sourceURL.toString() : "";

        if (sourceURL != null && !sourceURLString.isEmpty()) {
            // Format URL
            String nativeSourceUrlString = sourceURLString.replaceAll(" ", "%20");

            // Generate the DownloadWatcher instance.
            final DownloadWatcher watcher = new DownloadWatcherImpl(mNativeStorage, nativeSourceUrlString, nextUniqueID);
            // Generate unique request ID.
            final long requestId = nextUniqueID++;

            // The request id equals the watcher's id because it was read before the increment.
            nativeRetrieveTextFromUrl(downloadServiceConfiguration, nativeSourceUrlString, requestId, completionHandler);

            return watcher;
        } else {
            completionHandler.onError(DownloadServiceError.FAILED);
            return null;
        }
    }

    @Override
    public DownloadWatcher retrieveTextFromUrl(final DownloadServiceConfiguration downloadServiceConfiguration, final URL sourceURL,
            final DownloadOptionalParameters optionalParameters, final DownloadWithParametersCompletionHandler<String> completionHandler) {
        final String sourceURLString = sourceURL != null ? sourceURL.toString() : "";

        if (sourceURL != null && !sourceURLString.isEmpty()) {
            // Format URL
            String nativeSourceUrlString = sourceURLString.replaceAll(" ", "%20");

            // Generate the DownloadWatcher instance.
            final DownloadWatcher watcher = new DownloadWatcherImpl(mNativeStorage, nativeSourceUrlString, nextUniqueID);

            // The post-increment keeps the request id equal to the watcher's id, as in the data
            // variant.
            nativeRetrieveTextFromUrlWithParameters(downloadServiceConfiguration, nativeSourceUrlString, optionalParameters, nextUniqueID++, completionHandler);

            return watcher;
        } else {
            completionHandler.onError(DownloadServiceError.FAILED);
            return null;
        }
    }

    @Override
    public DownloadWatcher downloadFile(final DownloadServiceConfiguration downloadServiceConfiguration, final URL sourceURL, final String destinationDirectory,
            final DownloadCompletionHandler<File> completionHandler) {
        final String sourceURLString = sourceURL != null ? sourceURL.toString() : "";

        if (sourceURL != null && !sourceURLString.isEmpty()) {
            // Format URL
            String nativeSourceUrlString = sourceURLString.replaceAll(" ", "%20");

            // Generate the DownloadWatcher instance.
            final DownloadWatcher watcher = new DownloadWatcherImpl(mNativeStorage, nativeSourceUrlString, nextUniqueID);
            // The post-increment keeps the request id equal to the watcher's id. The destination
            // directory is passed on without any check here.
            nativeDownloadFile(downloadServiceConfiguration, nativeSourceUrlString, destinationDirectory, nextUniqueID++, completionHandler);
            return watcher;
        } else {
            completionHandler.onError(DownloadServiceError.FAILED);
            return null;
        }
    }

    @Override
    public DownloadWatcher downloadFile(final DownloadServiceConfiguration downloadServiceConfiguration, final URL sourceURL, final String destinationDirectory,
            final DownloadOptionalParameters optionalParameters, final DownloadWithParametersCompletionHandler<File> completionHandler) {
        final String sourceURLString = sourceURL != null ? sourceURL.toString() : "";

        if (sourceURL != null && !sourceURLString.isEmpty()) {
            // Format URL
            String nativeSourceUrlString = sourceURLString.replaceAll(" ", "%20");

            // Generate the DownloadWatcher instance.
            final DownloadWatcher watcher = new DownloadWatcherImpl(mNativeStorage, nativeSourceUrlString, nextUniqueID);
            // Same ordering rule: the watcher takes the counter value first, then the
            // post-increment hands native code that same value.
            nativeDownloadFileWithParameters(downloadServiceConfiguration, nativeSourceUrlString, destinationDirectory, optionalParameters, nextUniqueID++,
                completionHandler);
            return watcher;
        } else {
            completionHandler.onError(DownloadServiceError.FAILED);
            return null;
        }
    }

    //////////////////////////
    // Native methods      //
    ////////////////////////
    /**
     * Retrieves data from the specified URL.
     *
     * @param downloadServiceConfiguration Configuration for the DownloadService.
     * @param sourceUrlString URL to retrieve data from.
     * @param requestId Download request ID
     * @param completionHandler Called when operation completes.
     */
    private native void nativeRetrieveDataFromUrl(DownloadServiceConfiguration downloadServiceConfiguration, String sourceUrlString, long requestId,
            DownloadCompletionHandler<byte[]> completionHandler);

    /**
     * Retrieves data from the specified URL with optional download parameters.
     *
     * @param downloadServiceConfiguration Configuration for the DownloadService.
     * @param sourceUrlString URL to retrieve data from.
     * @param optionalParameters Download parameters.
     * @param requestId Download request ID
     * @param completionHandler Called when operation completes.
     */
    private native void nativeRetrieveDataFromUrlWithParameters(DownloadServiceConfiguration downloadServiceConfiguration, String sourceUrlString,
            DownloadOptionalParameters optionalParameters, long requestId, DownloadWithParametersCompletionHandler<byte[]> completionHandler);

    /**
     * Retrieves text from the specified URL.
     *
     * @param downloadServiceConfiguration Configuration for the DownloadService.
     * @param sourceUrlString URL to retrieve text from.
     * @param requestId Download request ID
     * @param completionHandler Called when operation completes.
     */
    private native void nativeRetrieveTextFromUrl(DownloadServiceConfiguration downloadServiceConfiguration, String sourceUrlString, long requestId,
            DownloadCompletionHandler<String> completionHandler);

    /**
     * Retrieves text from the specified URL with optional download parameters.
     *
     * @param downloadServiceConfiguration Configuration for the DownloadService.
     * @param sourceUrlString URL to retrieve text from.
     * @param optionalParameters Download parameters.
     * @param requestId Download request ID
     * @param completionHandler Called when operation completes.
     */
    private native void nativeRetrieveTextFromUrlWithParameters(DownloadServiceConfiguration downloadServiceConfiguration, String sourceUrlString,
            DownloadOptionalParameters optionalParameters, long requestId, DownloadWithParametersCompletionHandler<String> completionHandler);

    /**
     * Downloads a file from the specified URL.
     *
     * @param downloadServiceConfiguration Configuration for the DownloadService.
     * @param sourceUrlString URL to download the file from.
     * @param destinationDirectory The local directory storing the file
     * @param requestId Download request ID
     * @param completionHandler Called when operation completes.
     */
    private native void nativeDownloadFile(DownloadServiceConfiguration downloadServiceConfiguration, String sourceUrlString, String destinationDirectory,
            long requestId, DownloadCompletionHandler<File> completionHandler);

    /**
     * Downloads a file from the specified URL with optional download parameters.
     *
     * @param downloadServiceConfiguration Configuration for the DownloadService.
     * @param sourceUrlString URL to download the file from.
     * @param destinationDirectory The local directory storing the file.
     * @param optionalParameters Download parameters.
     * @param requestId Download request ID
     * @param completionHandler Called when operation completes.
     */
    private native void nativeDownloadFileWithParameters(DownloadServiceConfiguration downloadServiceConfiguration, String sourceUrlString, String destinationDirectory,
            DownloadOptionalParameters optionalParameters, long requestId, DownloadWithParametersCompletionHandler<File> completionHandler);

    /**
     * Disposes the environment.
     */
    private native void dispose();

    //////////////////////////
    // Callbacks           //
    ////////////////////////

    /**
     * Called from native code when data retrieval has successfully completed.
     *
     * @param data the data retrieved.
     * @param completionHandler Called when operation completes.
     */
    @SuppressWarnings("unused")
    private void onRetrieveDataFromURLSuccessful(final byte[] data, final DownloadCompletionHandler<byte[]> completionHandler) {
        // Native code looks these callbacks up by name and parameter types, so renaming one or
        // changing its signature breaks the call. A null handler makes the result be dropped
        // silently.
        if (completionHandler != null) {
            completionHandler.onSuccess(data);
        }
    }

    /**
     * Called from native code when data retrieval with parameters has successfully completed.
     *
     * @param data the data retrieved.
     * @param resultArgs The result arguments
     * @param completionHandler Called when operation completes.
     */
    @SuppressWarnings("unused")
    private void onRetrieveDataFromURLWithParamsSuccessful(final byte[] data, final DownloadResultArgsImpl resultArgs, final DownloadWithParametersCompletionHandler<byte[]> completionHandler) {
        if (completionHandler != null) {
            completionHandler.onSuccess(data, resultArgs);
        }
    }

    /**
     * Called from native code when data retrieval fails.
     *
     * @param error the error descrbing the problem.
     * @param completionHandler Called when operation completes.
     */
    @SuppressWarnings("unused")
    private void onRetrieveDataFromURLFailed(final DownloadServiceError error, final DownloadCompletionHandler<byte[]> completionHandler) {
        if (completionHandler != null) {
            completionHandler.onError(error);
        }
    }

    /**
     * Called from native code when data retrieval with parameters fails.
     *
     * @param error the error descrbing the problem.
     * @param completionHandler Called when operation completes.
     */
    @SuppressWarnings("unused")
    private void onRetrieveDataFromURLWithParamsFailed(final DownloadServiceError error, final DownloadWithParametersCompletionHandler<byte[]> completionHandler) {
        if (completionHandler != null) {
            completionHandler.onError(error);
        }
    }

    /**
     * Called from native code when text retrieval has successfully completed.
     *
     * @param sTextData text data retrieved
     * @param completionHandler Called when operation completes.
     */
    @SuppressWarnings("unused")
    private void onRetrieveTextFromURLSuccessful(final String sTextData, final DownloadCompletionHandler<String> completionHandler) {
        if (completionHandler != null) {
            completionHandler.onSuccess(sTextData);
        }
    }

    /**
     * Called from native code when text retrieval with parameters has successfully completed.
     *
     * @param sTextData text data retrieved
     * @param resultArgs The result arguments
     * @param completionHandler Called when operation completes.
     */
    @SuppressWarnings("unused")
    private void onRetrieveTextFromURLWithParamsSuccessful(final String sTextData, final DownloadResultArgsImpl resultArgs, final DownloadWithParametersCompletionHandler<String> completionHandler) {
        if (completionHandler != null) {
            completionHandler.onSuccess(sTextData, resultArgs);
        }
    }

    /**
     * Called from native code when text retrieval fails.
     *
     * @param error the error descrbing the problem.
     * @param completionHandler Called when operation completes.
     */
    @SuppressWarnings("unused")
    private void onRetrieveTextFromURLFailed(final DownloadServiceError error, final DownloadCompletionHandler<String> completionHandler) {
        if (completionHandler != null) {
            completionHandler.onError(error);
        }
    }

    /**
     * Called from native code when text retrieval with parameters fails.
     *
     * @param error the error descrbing the problem.
     * @param completionHandler Called when operation completes.
     */
    @SuppressWarnings("unused")
    private void onRetrieveTextFromURLWithParamsFailed(final DownloadServiceError error, final DownloadWithParametersCompletionHandler<String> completionHandler) {
        if (completionHandler != null) {
            completionHandler.onError(error);
        }
    }

    /**
     * Called from native code when a file download has successfully completed.
     *
     * @param sFilePath Path of the downloaded file
     * @param completionHandler Called when operation completes.
     */
    @SuppressWarnings("unused")
    private void onDownloadFileFromURLSuccessful(final String sFilePath, final DownloadCompletionHandler<File> completionHandler) {
        if (completionHandler != null) {
            // Assumes native code passes a non-null path; new File(null) throws
            // NullPointerException.
            completionHandler.onSuccess(new File(sFilePath));
        }
    }

    /**
     * Called from native code when a file download with parameters has successfully completed.
     *
     * @param sFilePath Path of the downloaded file, may be null
     * @param resultArgs The result arguments
     * @param completionHandler Called when operation completes.
     */
    @SuppressWarnings("unused")
    private void onDownloadFileFromURLWithParamsSuccessful(final String sFilePath, final DownloadResultArgsImpl resultArgs, final DownloadWithParametersCompletionHandler<File> completionHandler) {
        if (completionHandler != null) {
            File file = null;
            // A null path gives the handler a null File, still together with the result arguments.
            if (sFilePath != null) {
                file = new File(sFilePath);
            }

            completionHandler.onSuccess(file, resultArgs);
        }
    }

    /**
     * Called from native code when a file download fails.
     *
     * @param error the error descrbing the problem.
     * @param completionHandler Called when operation completes.
     */
    @SuppressWarnings("unused")
    private void onDownloadFileFromURLFailed(final DownloadServiceError error, final DownloadCompletionHandler<File> completionHandler) {
        if (completionHandler != null) {
            completionHandler.onError(error);
        }
    }

    /**
     * Called from native code when a file download with parameters fails.
     *
     * @param error the error descrbing the problem.
     * @param completionHandler Called when operation completes.
     */
    @SuppressWarnings("unused")
    private void onDownloadFileFromURLWithParamsFailed(final DownloadServiceError error, final DownloadWithParametersCompletionHandler<File> completionHandler) {
        if (completionHandler != null) {
            completionHandler.onError(error);
        }
    }
}

/*
 * CallCompletionHandler for the client services that only reports each outcome to the Android log
 * with its operation label. It passes no result on, so nothing waits on it.
 */
package com.jaltatia.callprovider.cp.handlers;

import com.jaltatia.callprovider.base.logger.Logger;
import com.jaltatia.clientservices.call.CallCompletionHandler;
import com.jaltatia.clientservices.call.CallException;

/**
 * Completion handler for call operations whose outcome is only logged, under the given name.
 */
public class DefaultCompletionHandler implements CallCompletionHandler {

    private static final String TAG = DefaultCompletionHandler.class.getSimpleName();
    private Logger mLogger = Logger.getLogger(TAG);

    private final String mOperation;

    public DefaultCompletionHandler(String operation) {
        mOperation = operation;
    }

    @Override
    public void onSuccess() {
        mLogger.fine("CP: " + mOperation + " succeeded");
    }

    @Override
    public void onError(CallException e) {
        // Logs e.getError() rather than the exception's message or stack trace.
        mLogger.warning("CP: " + mOperation + " failed: " + e.getError());
    }
}

/*
 * Callback for call requests that return no value, such as hold, unhold, join and muteAudio.
 */
package com.jaltatia.clientservices.call;

/**
 * Completion of an asynchronous call request.
 */
public interface CallCompletionHandler
{
    void onSuccess();

    void onError(CallException exception);
}

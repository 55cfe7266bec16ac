/*
 * Unlike CallCompletionHandler, onError takes any Exception, and intermediate steps arrive as
 * TransferProgressCode values.
 */
package com.jaltatia.clientservices.call;

/**
 * Completion and progress of a call transfer.
 */
public interface TransferCompletionHandler
{
    void onSuccess();

    void onProgressUpdate(TransferProgressCode progressCode);

    void onError(Exception exception);
}

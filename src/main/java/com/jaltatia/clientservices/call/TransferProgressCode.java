/*
 * Passed to TransferCompletionHandler.onProgressUpdate while a transfer is under way.
 */
package com.jaltatia.clientservices.call;

/**
 * Progress of a call transfer.
 */
public enum TransferProgressCode
{
    TRYING,
    RINGING,
    ACCEPTED
}

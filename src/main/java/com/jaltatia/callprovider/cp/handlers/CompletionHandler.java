/*
 * Passed to CallProvider's mute, hold and video calls; onError carries the failure.
 */
package com.jaltatia.callprovider.cp.handlers;

/**
 * Told the outcome of an asynchronous call operation (mute, hold, video).
 */
public interface CompletionHandler {

    void onSuccess();

    void onError(Exception e);
}

/*
 * Each callback also passes the CallService, so one listener can watch several services.
 */
package com.jaltatia.clientservices.call;

/**
 * Receives the calls a {@link CallService} creates, receives and removes, and changes of its
 * capabilities.
 */
public interface CallServiceListener
{
    void onCallCreated(CallService callService, Call call);

    void onIncomingCallReceived(CallService callService, Call call);

    void onCallRemoved(CallService callService, Call call);

    void onCallServiceCapabilityChanged(CallService callService);
}

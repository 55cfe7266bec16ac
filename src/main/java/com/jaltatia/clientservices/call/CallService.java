/*
 * Java side of the core's calling service. Public requests reach the native methods only while a
 * native call service is attached; otherwise they return an INVALID_STATE capability or null. The
 * core invokes the private callbacks, and each one passes its event to every registered listener
 * in turn. The listener set is copy-on-write, so a callback can add or remove listeners without
 * disturbing the loop already running.
 */
package com.jaltatia.clientservices.call;

import com.jaltatia.clientservices.common.Capability;
import com.jaltatia.clientservices.common.CapabilityDenialReason;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The calling service of a user, taken from {@code User.getCallService()}. It creates outgoing
 * calls and reports the calls the core creates, receives or removes to its
 * {@link CallServiceListener}s. The core creates this object and sets its native storage.
 */
public class CallService
{
    /**
     * Nonzero while the core's call service is attached.
     */
    private long mNativeStorage = 0;

    /**
     * Set semantics: a listener added twice is notified once.
     */
    private final CopyOnWriteArraySet<CallServiceListener> mListeners = new CopyOnWriteArraySet<CallServiceListener>();

    /**
     * Constructor, called by the core.
     */
    protected CallService()
    {
    }

    private boolean hasNativeCallService()
    {
        // Gate for every native call: while mNativeStorage is 0, the native methods are never
        // reached.
        return mNativeStorage != 0;
    }

    public void addListener(CallServiceListener listener)
    {
        mListeners.add(listener);
    }

    public void removeListener(CallServiceListener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * @return whether a VoIP call can be made now; INVALID_STATE without a native call service.
     */
    public Capability getVoIPCallingCapability()
    {
        // When detached, this returns a denial rather than null, so callers can always inspect the
        // Capability.
        return hasNativeCallService() ? nativeGetVoIPCallingCapability() : new Capability(CapabilityDenialReason.INVALID_STATE);
    }

    /**
     * Create an outgoing call. The call is not started: add listeners, then call {@link Call#start()}.
     *
     * @param callCreationInfo what the call is made through and to
     * @return the new call, or null without a native call service
     */
    public Call createCall(CallCreationInfo callCreationInfo)
    {
        // Callers must handle null. For example, on a detached service createCall returns null,
        // and calling start on that result throws a NullPointerException.
        return hasNativeCallService() ? nativeCreateCall(callCreationInfo) : null;
    }

    private native Capability nativeGetVoIPCallingCapability();

    private native Call nativeCreateCall(CallCreationInfo callCreationInfo);

    ///////////////////////////////////////////////////////////////
    // Callbacks called by the core
    ///////////////////////////////////////////////////////////////

    private void onCallCreated(Call call)
    {
        // Iterates over a snapshot of the set. A listener removed during this loop still receives
        // the current event, and one added during it does not.
        for (CallServiceListener listener : mListeners) {
            listener.onCallCreated(this, call);
        }
    }

    private void onIncomingCallReceived(Call call)
    {
        for (CallServiceListener listener : mListeners) {
            listener.onIncomingCallReceived(this, call);
        }
    }

    private void onCallRemoved(Call call)
    {
        for (CallServiceListener listener : mListeners) {
            listener.onCallRemoved(this, call);
        }
    }

    private void onCallServiceCapabilityChanged()
    {
        for (CallServiceListener listener : mListeners) {
            listener.onCallServiceCapabilityChanged(this);
        }
    }
}

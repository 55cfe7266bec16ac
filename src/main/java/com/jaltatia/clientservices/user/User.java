/*
 * Java face of a user held by the native core. mNativeStorage, set by the core, decides whether
 * calls reach the native methods: while it is zero, start and stop do nothing and getCallService
 * returns null. The core calls the private callbacks as registration progresses, and each callback
 * reports to every registered listener in turn. The listeners sit in a copy-on-write set that both
 * the app's registrations and the core's callbacks use.
 */
package com.jaltatia.clientservices.user;

import com.jaltatia.clientservices.call.CallService;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A user of the client, created by {@code Client.createUser}. Starting the user registers it
 * with its servers; the registration is reported to the {@link RegistrationListener}s. Its calls
 * are made through its {@link CallService}. The core creates this object and sets its native
 * storage.
 */
public class User
{
    /**
     * Nonzero while the core's user is attached.
     */
    private long mNativeStorage = 0;

    /**
     * Read from the core once, then kept.
     */
    private CallService mCallService;

    /**
     * Being a set, adding the same listener twice still delivers each event once. Iteration walks
     * a snapshot, so a listener added during a callback does not disturb the loop and hears only
     * later events.
     */
    private final CopyOnWriteArraySet<RegistrationListener> mRegistrationListeners = new CopyOnWriteArraySet<RegistrationListener>();

    /**
     * Constructor, called by the core.
     */
    protected User()
    {
    }

    private boolean hasNativeUser()
    {
        return mNativeStorage != 0;
    }

    public void addRegistrationListener(RegistrationListener listener)
    {
        mRegistrationListeners.add(listener);
    }

    /**
     * @return the call service of this user, or null without a native user
     */
    public CallService getCallService()
    {
        // Asks the core only while nothing is cached. A null answer is not cached, so the next
        // call asks again. Once cached, the service is returned even if mNativeStorage later
        // becomes zero.
        if (mCallService == null && hasNativeUser()) {
            mCallService = nativeGetCallService();
        }
        return mCallService;
    }

    /**
     * Start the user: it registers with its servers.
     */
    public void start()
    {
        // Without a native user the request is ignored, and no listener hears anything.
        if (hasNativeUser()) {
            nativeStart();
        }
    }

    /**
     * Stop the user: it unregisters and its calls end.
     */
    public void stop()
    {
        if (hasNativeUser()) {
            nativeStop();
        }
    }

    private native CallService nativeGetCallService();

    private native void nativeStart();

    private native void nativeStop();

    ///////////////////////////////////////////////////////////////
    // Callbacks called by the core
    ///////////////////////////////////////////////////////////////

    private void onUserRegistrationInProgress()
    {
        // Listeners are called on the calling thread, one after another, in the set's insertion
        // order.
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onUserRegistrationInProgress(this);
        }
    }

    private void onUserRegistrationSuccessful()
    {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onUserRegistrationSuccessful(this);
        }
    }

    private void onUserRegistrationFailed(RegistrationError error)
    {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onUserRegistrationFailed(this, error);
        }
    }

    private void onUserUnregistrationComplete()
    {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onUserUnregistrationComplete(this);
        }
    }
}

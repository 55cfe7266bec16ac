/*
 * Callbacks that a User fires as its registration with the servers advances. They are invoked by
 * the user's core callbacks, and a failure carries a RegistrationError reason.
 */
package com.jaltatia.clientservices.user;

/**
 * Receives the registration of a {@link User} with its servers.
 */
public interface RegistrationListener
{
    void onUserRegistrationInProgress(User user);

    void onUserRegistrationSuccessful(User user);

    void onUserRegistrationFailed(User user, RegistrationError error);

    /**
     * The user has unregistered after {@link User#stop()}.
     */
    void onUserUnregistrationComplete(User user);
}

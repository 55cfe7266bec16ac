/*
 * Bridges client services callbacks to the provider. Registration progress becomes
 * ConnectionNotification posts on the default EventBus, and a registration failure carries an
 * InteractionError chosen by mapError. Client shutdown is passed to
 * CpProvider.clientShutdownComplete. User creation and unregistration are only logged, so a normal
 * unregistration posts no disconnection event. The handler keeps the provider it was given and no
 * other state.
 */
package com.jaltatia.callprovider.cp.handlers;

import com.jaltatia.callprovider.base.logger.Logger;
import com.jaltatia.callprovider.cp.CpProvider;
import com.jaltatia.callprovider.enums.InteractionError;
import com.jaltatia.callprovider.notifications.ConnectionNotification;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ClientListener;
import com.jaltatia.clientservices.user.RegistrationError;
import com.jaltatia.clientservices.user.RegistrationListener;
import com.jaltatia.clientservices.user.User;

import org.greenrobot.eventbus.EventBus;

/**
 * Listens to the client and to the user's registration: registration progress goes out on
 * EventBus as {@link ConnectionNotification}s, and the provider is told when the client has shut
 * down.
 */
public class ClientHandler implements ClientListener, RegistrationListener {

    private static final String TAG = ClientHandler.class.getSimpleName();
    private Logger mLogger = Logger.getLogger(TAG);

    private final CpProvider mProvider;

    public ClientHandler(CpProvider provider) {
        mProvider = provider;
    }

    @Override
    public void onClientUserCreated(Client client, User user) {
        mLogger.fine("CP: user created");
    }

    @Override
    public void onClientShutdown(Client client) {
        mLogger.fine("CP: client shut down");
        mProvider.clientShutdownComplete();
    }

    @Override
    public void onUserRegistrationInProgress(User user) {
        mLogger.fine("CP: registration in progress");
        doNotify(new ConnectionNotification(ConnectionNotification.Event.CONNECTING));
    }

    @Override
    public void onUserRegistrationSuccessful(User user) {
        mLogger.fine("CP: registration successful");
        doNotify(new ConnectionNotification(ConnectionNotification.Event.CONNECTED));
    }

    @Override
    public void onUserRegistrationFailed(User user, RegistrationError error) {
        mLogger.warning("CP: registration failed: " + error);
        // The raw RegistrationError is logged before mapping, so the log keeps detail that
        // UNDEFINED would hide.
        doNotify(new ConnectionNotification(ConnectionNotification.Event.DISCONNECTED_WITH_ERROR, mapError(error)));
    }

    @Override
    public void onUserUnregistrationComplete(User user) {
        mLogger.fine("CP: unregistration complete");
    }

    /**
     * An unreachable server is a network error; errors without a counterpart are UNDEFINED.
     */
    private static InteractionError mapError(RegistrationError error) {
        // A switch on a null RegistrationError throws NullPointerException, so the error must be
        // non-null. Example: SERVER_UNREACHABLE gives NETWORK_ERROR, and any value other than the
        // two listed gives UNDEFINED.
        switch (error) {
            case SERVER_UNREACHABLE:
                return InteractionError.NETWORK_ERROR;
            case NOT_AUTHORIZED:
                return InteractionError.NOT_AUTHORIZED;
            default:
                return InteractionError.UNDEFINED;
        }
    }

    private void doNotify(ConnectionNotification notification) {
        // Under EventBus's default thread mode, subscribers run synchronously on the thread that
        // delivered this client services callback.
        EventBus.getDefault().post(notification);
    }
}

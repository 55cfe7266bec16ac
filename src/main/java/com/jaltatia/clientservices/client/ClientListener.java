package com.jaltatia.clientservices.client;

import com.jaltatia.clientservices.user.User;

/**
 * Receives the events of a {@link Client}, on the looper the client was given.
 */
public interface ClientListener {

    /**
     * A user was created.
     */
    void onClientUserCreated(Client client, User user);

    /**
     * The client has shut down and released its media engine; it must not be used any more.
     */
    void onClientShutdown(Client client);
}

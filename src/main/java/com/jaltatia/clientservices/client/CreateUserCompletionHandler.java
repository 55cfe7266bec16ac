/*
 * Receives a createUser outcome: the new User, or a UserCreatedException that carries the reason.
 */
package com.jaltatia.clientservices.client;

import com.jaltatia.clientservices.user.User;

/**
 * Result of {@link Client#createUser}.
 */
public interface CreateUserCompletionHandler {

    void onSuccess(User user);

    void onError(UserCreatedException exception);
}

/*
 * Reasons passed to RegistrationListener.onUserRegistrationFailed when a user cannot register.
 */
package com.jaltatia.clientservices.user;

/**
 * Why a user could not register.
 */
public enum RegistrationError
{
    NO_PROVIDER_ENABLED,
    SERVER_UNREACHABLE,
    NOT_AUTHORIZED
}

package com.jaltatia.clientservices.credentials;

/**
 * Provides user credentials when the core meets an authentication challenge.
 */
public interface CredentialProvider {
    /**
     * Called by the core when credentials are requested.
     *
     * @param challenge what is requested
     * @return the credentials, or null if none are given
     */
    UserCredential onAuthenticationChallenge(Challenge challenge);
}

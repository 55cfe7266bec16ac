package com.jaltatia.clientservices.credentials;

/**
 * Provides the credentials of a certificate enrollment.
 */
public interface EnrollmentCredentialProvider {
    /**
     * Called when an enrollment needs credentials.
     *
     * @return the credentials
     */
    EnrollmentCredential OnEnrollmentAuthenticationChallenge();
}

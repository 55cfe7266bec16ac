package com.jaltatia.clientservices.provider.certificate;

/**
 * Result of a certificate enrollment, as reported by the native certificate layer.
 */
public enum CertificateEnrollmentResult {
    /** A certificate was issued. */
    SUCCESS,
    /** The certificate authority refused the challenge password. */
    AUTHENTICATION_FAILURE
}

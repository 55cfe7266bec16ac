package com.jaltatia.clientservices.provider.certificate;

/**
 * Result of a certificate chain validation, as reported by the native certificate layer.
 */
public enum CertificateValidationResult {
    /** The chain is trusted. */
    CERT_VALIDATION_TRUSTED,
    /** No trusted anchor issued the chain. */
    CERT_VALIDATION_UNKNOWN_ISSUER,
    /** A certificate of the chain could not be encoded or decoded. */
    CERT_VALIDATION_ERR_CERT_ENCODING,
    /** Any other failure; the error message tells the reason. */
    CERT_VALIDATION_ERR_INTERNAL_ERROR
}

/*
 * Validation failure whose message starts with the result name; the result is not kept as a field.
 */
package com.jaltatia.clientservices.provider.certificate;

/**
 * Failure of a certificate chain validation, carrying the {@link CertificateValidationResult}.
 */
public class CertificateValidationException extends Exception {

    /**
     * Fixed so that serialized instances stay compatible as long as this value is unchanged.
     */
    private static final long serialVersionUID = 2015103181742L;

    /**
     * Constructor.
     *
     * @param result validation result
     */
    public CertificateValidationException(CertificateValidationResult result) {
        // Delegates with null details, so the message is just the result name, for example
        // "CERT_VALIDATION_UNKNOWN_ISSUER".
        this(result, null);
    }

    /**
     * Constructor.
     *
     * @param result validation result
     * @param errorMessage additional information, may be null
     */
    public CertificateValidationException(CertificateValidationResult result, String errorMessage) {
        // The message starts with the result name, followed by the details when there are any.
        super(errorMessage == null ? String.valueOf(result) : result + ": " + errorMessage);
    }
}

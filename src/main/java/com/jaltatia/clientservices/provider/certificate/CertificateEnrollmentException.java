/*
 * Enrollment failure whose message is built from the result and optional text; the result itself
 * is not kept as a field.
 */
package com.jaltatia.clientservices.provider.certificate;

/**
 * Failure of a certificate enrollment, carrying the {@link CertificateEnrollmentResult}.
 */
public class CertificateEnrollmentException extends Exception {

    /**
     * Fixed so that serialized instances stay compatible as long as this value is unchanged.
     */
    private static final long serialVersionUID = 2015103181743L;

    /**
     * Constructor.
     *
     * @param result enrollment result
     * @param errorText additional debug information, may be null
     */
    public CertificateEnrollmentException(CertificateEnrollmentResult result, String errorText) {
        // AUTHENTICATION_FAILURE with text "bad password" gives "AUTHENTICATION_FAILURE: bad
        // password"; with null text the message is the result name alone.
        super(errorText == null ? String.valueOf(result) : result + ": " + errorText);
    }
}

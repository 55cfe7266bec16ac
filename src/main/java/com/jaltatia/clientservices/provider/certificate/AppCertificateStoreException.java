/*
 * Store failure raised when the application's private certificate store cannot be populated; it
 * only passes its message to CertificateStoreException.
 */
package com.jaltatia.clientservices.provider.certificate;

/**
 * Raised when the application's private certificate store cannot be populated.
 */
public class AppCertificateStoreException extends CertificateStoreException {

    /**
     * Fixed so that serialized instances stay compatible as long as this value is unchanged.
     */
    private static final long serialVersionUID = 2015103181741L;

    /**
     * Constructor.
     *
     * @param message description of the failure
     */
    public AppCertificateStoreException(String message) {
        super(message);
    }
}

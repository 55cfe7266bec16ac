/*
 * Checked exception for store read, write or delete failures, built either from a message or by
 * wrapping a cause.
 */
package com.jaltatia.clientservices.provider.certificate;

/**
 * Raised when a certificate store (the private trust store or the client identity store) cannot
 * be read, written or deleted.
 */
public class CertificateStoreException extends Exception {

    /**
     * Fixed so that serialized instances stay compatible as long as this value is unchanged.
     */
    private static final long serialVersionUID = 2015103181739L;

    /**
     * Constructor.
     *
     * @param message description of the failure
     */
    public CertificateStoreException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param throwable underlying cause
     */
    public CertificateStoreException(Throwable throwable) {
        // Throwable takes the cause's toString as this exception's message.
        super(throwable);
    }
}

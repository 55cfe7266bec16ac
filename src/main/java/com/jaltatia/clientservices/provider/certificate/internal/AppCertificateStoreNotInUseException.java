/*
 * Reports a missing private trust store with one fixed message and no cause, through the base
 * class's protected message constructor, so every instance reads the same.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

/**
 * Raised when an operation needs the application's private trust store and none is in use.
 */
public class AppCertificateStoreNotInUseException extends CertificateStoreException {

    private static final long serialVersionUID = 2015103181752L;

    private static final String ERROR_MESSAGE = "Application certificate store does not exist.";

    public AppCertificateStoreNotInUseException() {
        super(ERROR_MESSAGE);
    }
}

/*
 * Unchecked failure that wraps the underlying cause when the application's private trust store
 * cannot be changed.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

/**
 * Raised when the application's private trust store cannot be changed.
 */
public class AppCertificateStoreException extends CertificateStoreException {

    private static final long serialVersionUID = 2015103181751L;

    public AppCertificateStoreException(Throwable throwable) {
        super(throwable);
    }
}

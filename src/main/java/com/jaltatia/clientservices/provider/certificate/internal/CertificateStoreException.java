/*
 * Base of the provider's certificate store failures, all unchecked. A failure either wraps its
 * cause or, in subclasses only, carries a fixed message.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

/**
 * Raised when a certificate store of this provider cannot be created, read, written or deleted.
 * Unchecked: it travels through the provider to the native layer, which reports it.
 */
public class CertificateStoreException extends RuntimeException {

    private static final long serialVersionUID = 2015103181750L;

    public CertificateStoreException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Protected, so only subclasses can give a fixed message; other callers must wrap a cause.
     */
    protected CertificateStoreException(String message) {
        super(message);
    }
}

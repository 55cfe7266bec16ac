/*
 * Checked certificate-store exception raised when an operation needs the application's private
 * certificate store and none exists; the no-argument constructor supplies a fixed message.
 */
package com.jaltatia.clientservices.provider.certificate;

public final class AppCertificateStoreNotInUseException extends
        CertificateStoreException {

    private static final long serialVersionUID = 2015103181740L;

    private static final String ERROR_MESSAGE = "Application certificate store does not exist.";
    
    /**
     * Constructor.
     */
    public AppCertificateStoreNotInUseException() {
        super(ERROR_MESSAGE);
    }

    public AppCertificateStoreNotInUseException(Throwable throwable) {
        super(throwable);
    }

}

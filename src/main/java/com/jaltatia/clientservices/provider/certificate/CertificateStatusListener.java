package com.jaltatia.clientservices.provider.certificate;

import java.security.cert.X509Certificate;

/**
 * Listener for status changes of the certificates held by the {@link CertificateManager}.
 */
public interface CertificateStatusListener {

    /**
     * Called when a certificate is about to expire.
     *
     * @param certificate the certificate that expires
     * @param numberOfDaysToExpire days left before the certificate expires
     */
    void onCertificateExpiryNotification(X509Certificate certificate, int numberOfDaysToExpire);
}

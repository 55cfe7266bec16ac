package com.jaltatia.clientservices.provider.certificate;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Receives the result of {@link CertificateManager#enroll}.
 */
public interface CertificateEnrollmentCompletionHandler {

    /**
     * A certificate was issued.
     *
     * @param chain the issued certificate chain, the issued certificate first
     * @param privateKey the private key of the issued certificate
     */
    void onSuccess(X509Certificate[] chain, PrivateKey privateKey);

    /**
     * The enrollment failed.
     *
     * @param ex the reason of the failure
     */
    void onError(CertificateEnrollmentException ex);
}

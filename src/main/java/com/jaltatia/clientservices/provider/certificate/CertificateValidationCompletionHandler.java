package com.jaltatia.clientservices.provider.certificate;

/**
 * Receives the result of {@link CertificateManager#validateCertificates}.
 */
public interface CertificateValidationCompletionHandler {

    /**
     * The certificate chain is trusted.
     */
    void onSuccess();

    /**
     * The certificate chain is not trusted or could not be validated.
     *
     * @param ex the reason of the failure
     */
    void onError(CertificateValidationException ex);
}

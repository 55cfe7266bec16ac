/*
 * Adds package-level conversions on top of the inherited public ones: PKCS#8 text to an RSA
 * private key, a private key to PEM, and DER bytes to an X.509 certificate or its PEM text. Each
 * builds on an inherited converter. A failed or mismatched input becomes null, except in
 * generateX509Certificate, which throws.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

/**
 * The public certificate conversions plus those the provider's stores need for keys and raw
 * certificates.
 */
class CertificateUtils extends com.jaltatia.clientservices.provider.certificate.CertificateUtils {

    /**
     * No instances: every member is static.
     */
    private CertificateUtils() {
    }

    /**
     * @param pem PEM or base64 encoded PKCS#8 private key
     * @return the RSA private key, or null if the text is not one
     */
    static PrivateKey convertPKCS8StringToRSAPrivateKey(char[] pem) {
        PrivateKey key = convertPKCS8ToPrivateKey(new String(pem));
        // instanceof is false for a null result too, so both an unparsable text and a key of
        // another algorithm come back as null.
        return (key instanceof RSAPrivateKey) ? key : null;
    }

    /**
     * @param key private key with a PKCS#8 encoding
     * @return the key as a PEM string, or null for a null key or one without an encoding
     */
    static String convertPrivateKeyToPEMString(PrivateKey key) {
        // A key without an encoding yields null instead of being passed to the PEM converter.
        if (key == null || key.getEncoded() == null) {
            return null;
        }
        return convertPKCS8ToPEMString(key.getEncoded());
    }

    /**
     * @param encoded DER encoded certificate
     * @return the certificate
     * @throws CertificateException if the bytes are not an X.509 certificate
     */
    static X509Certificate generateX509Certificate(byte[] encoded) throws CertificateException {
        // A new factory is obtained on each call, and the cast holds because an X.509 factory
        // yields X509Certificate instances.
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * @param encoded DER encoded certificate
     * @return the certificate as a PEM string, or null if the bytes are not a certificate
     */
    static String convertRawCertificateToPEM(byte[] encoded) {
        // The bytes are parsed first, then formatted by the inherited converter. Only a
        // CertificateException is turned into null.
        try {
            return convertToPEMString(generateX509Certificate(encoded));
        } catch (CertificateException e) {
            return null;
        }
    }
}

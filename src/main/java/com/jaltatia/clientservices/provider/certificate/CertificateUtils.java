/*
 * Converts between certificates or RSA keys and PEM or base64 strings. Encoding goes through
 * toPEM, and decoding goes through fromPEM before the JCA factories run. Decoders return null on
 * bad input rather than throwing, and list conversion drops any entry that fails.
 */
package com.jaltatia.clientservices.provider.certificate;

import com.jaltatia.clientservices.client.Log;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Conversions between certificates and keys and the PEM or base64 strings that cross the native
 * boundary.
 */
public class CertificateUtils {

    /**
     * Labels placed in the BEGIN and END armor lines.
     */
    private static final String CERTIFICATE = "CERTIFICATE";
    private static final String PKCS8_PRIVATE_KEY = "PRIVATE KEY";
    private static final String PKCS1_PRIVATE_KEY = "RSA PRIVATE KEY";

    /**
     * Static helpers only; the certificate layer's internal utilities extend this class.
     */
    protected CertificateUtils() {
    }

    /**
     * Wraps DER bytes as PEM with the given label, 64 base64 characters a line.
     */
    protected static String toPEM(String label, byte[] der) {
        // The MIME encoder breaks lines every 64 characters but adds no final separator, hence the
        // "\n" before the END line. For example, 100 DER bytes give 136 characters on lines of 64,
        // 64 and 8.
        Base64.Encoder encoder = Base64.getMimeEncoder(64, new byte[] {'\n'});
        return "-----BEGIN " + label + "-----\n"
                + encoder.encodeToString(der)
                + "\n-----END " + label + "-----\n";
    }

    /**
     * Decodes PEM text or bare base64 to DER bytes. Header lines and line breaks are dropped.
     *
     * @return the DER bytes, or null if the text is not base64
     */
    protected static byte[] fromPEM(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        // The pattern accepts both LF and CRLF line ends.
        for (String line : text.split("\r?\n")) {
            // Drops the BEGIN and END lines; text without them is decoded whole.
            if (!line.startsWith("-----")) {
                // Trimming is needed because the basic decoder rejects whitespace. A blank inside
                // a line still fails and yields null.
                body.append(line.trim());
            }
        }
        try {
            // Text with no body decodes to an empty array, which the callers treat like null.
            return Base64.getDecoder().decode(body.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @param certificate certificate to encode
     * @return the certificate as a PEM string
     * @throws CertificateEncodingException if the certificate cannot be encoded
     */
    public static String convertToPEMString(X509Certificate certificate)
            throws CertificateEncodingException {
        return toPEM(CERTIFICATE, certificate.getEncoded());
    }

    /**
     * @param chain certificates to encode
     * @return the certificates as PEM strings, in the same order
     * @throws CertificateEncodingException if a certificate cannot be encoded
     */
    public static String[] convertToPEMStringArray(X509Certificate[] chain)
            throws CertificateEncodingException {
        // Output index i holds the encoding of chain[i]; the first certificate that fails stops
        // the whole conversion with an exception.
        String[] pemArray = new String[chain.length];
        for (int i = 0; i < chain.length; i++) {
            pemArray[i] = convertToPEMString(chain[i]);
        }
        return pemArray;
    }

    /**
     * @param certificate PEM or base64 encoded certificate
     * @return the certificate, or null if it cannot be decoded
     */
    public static X509Certificate convertToX509Certificate(String certificate) {
        byte[] der = fromPEM(certificate);
        // Covers text that is not base64 and text that holds only armor lines.
        if (der == null || der.length == 0) {
            return null;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Reads one certificate from the DER bytes; parse errors are logged and turned into
            // null.
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            Log.d("Unable to decode certificate: " + e.getMessage());
            return null;
        }
    }

    /**
     * @param certificates PEM or base64 encoded certificates
     * @return the certificates that could be decoded, in the same order
     */
    public static X509Certificate[] convertToX509CertificateList(String[] certificates) {
        List<X509Certificate> list = new ArrayList<X509Certificate>();
        for (String certificate : certificates) {
            X509Certificate x509 = convertToX509Certificate(certificate);
            // Failed entries are skipped, so the result can be shorter than the input and indices
            // need not line up.
            if (x509 != null) {
                list.add(x509);
            }
        }
        return list.toArray(new X509Certificate[list.size()]);
    }

    /**
     * @param pkcs8 private key in PKCS#8 DER encoding
     * @return the key as a PEM string
     */
    public static String convertPKCS8ToPEMString(byte[] pkcs8) {
        // Only adds PEM armor; the bytes are not checked to be PKCS#8.
        return toPEM(PKCS8_PRIVATE_KEY, pkcs8);
    }

    /**
     * @param pkcs1 RSA private key in PKCS#1 DER encoding
     * @return the key as a PEM string
     */
    public static String convertPKCS1ToPEMString(byte[] pkcs1) {
        return toPEM(PKCS1_PRIVATE_KEY, pkcs1);
    }

    /**
     * @param pkcs8 PEM or base64 encoded PKCS#8 RSA private key
     * @return the private key, or null if it cannot be decoded
     */
    public static PrivateKey convertPKCS8ToPrivateKey(String pkcs8) {
        byte[] der = fromPEM(pkcs8);
        if (der == null || der.length == 0) {
            return null;
        }
        try {
            // Only RSA keys are parsed; a key of another algorithm fails key spec decoding and
            // returns null.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (GeneralSecurityException e) {
            Log.d("Unable to decode private key: " + e.getMessage());
            return null;
        }
    }
}

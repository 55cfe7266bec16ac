package com.jaltatia.clientservices.provider.certificate;

import com.jaltatia.clientservices.client.Log;
import com.jaltatia.clientservices.common.ScepConfiguration;
import com.jaltatia.clientservices.credentials.EnrollmentCredential;
import com.jaltatia.clientservices.credentials.EnrollmentCredentialProvider;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Java front for the native certificate layer: the private trust store, the client identity chain
 * and key, validation, and enrollment. Certificates cross the boundary as PEM or base64 strings
 * and are converted here.
 */
public class CertificateManager {
    
    private static final String TAG = CertificateManager.class
            .getSimpleName();

    private long mNativeStorage = 0L;

    /**
     * Copy-on-write, so expiry notifications iterate a snapshot and adding the same listener twice
     * has no effect.
     */
    private CopyOnWriteArraySet<CertificateStatusListener> mListeners;

    /**
     * Private: no Java code outside this class can create an instance.
     */
    private CertificateManager() {
        mListeners = new CopyOnWriteArraySet<CertificateStatusListener>();
    }
    
    /**
     * Add a certificate status change listener.
     * <p>
     * If a listener is already in the list, the method call has no effect.
     * 
     * @param listener
     *            Object implementing certificate status listener
     */
    public void addCertificateStatusListener(
            CertificateStatusListener listener) {
        mListeners.add(listener);
    }

    /**
     * Remove a certificate status change listener.
     * <p>
     * If the listener does not exist, the method call has no effect.
     * 
     * @param listener
     *            Object implementing certificate status listener
     */
    public void removeCertificateStatusListener(
            CertificateStatusListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Indicates if private certificate store is in use. Applications which
     * require different trust policy than provided by system certificate store
     * can populate it with trusted root certificates. When this certificate
     * store is present on the platform it will be used to validate the user
     * certificate and the private trust store will be used.
     *
     * @return true if private certificate store is in use
     *         false if private certificate store is not in use
     */
    public boolean isCertificateStoreInUse() {
        return nativeIsCertificateStoreInUse();
    }

    /**
     * Populate private certificate store with the certificates. The immediate
     * effect of adding an application certificate store is that it will be
     * used during the application certificate validation instead of the system
     * certificate store.
     * <p>
     * Only one instance of private certificate store can exist
     * on the platform. Calling this API, when the certificate store already
     * exists, will result in an exception.
     *
     * @param trustedAnchors array of root CA certificates to populate the private
     *                    trust store
     * @throws AppCertificateStoreException if it is not possible to populate the
     *                private certificate store
     * @throws CertificateEncodingException if it is not possible to encode
     *                trusted anchor certificates
     */
    public void setCertificates(final X509Certificate[] trustedAnchors)
            throws AppCertificateStoreException, CertificateEncodingException {

        // An existing store cannot be extended; it must be deleted before its certificates can be
        // replaced.
        if (isCertificateStoreInUse()) {
            Log.e("Private trust store already exists; cannot add new certificates");
            throw new AppCertificateStoreException(
                    "Cannot add certificates to an existing certificate store.");
        } else {
            // Certificates are encoded in input order. An encoding failure throws before anything
            // reaches native code.
            short index = 0;
            String[] base64CertificateArray = new String[trustedAnchors.length];
            for (X509Certificate certificate : trustedAnchors) {
                base64CertificateArray[index++] = CertificateUtils.convertToPEMString(certificate);
            }

            nativeSetCertificates(base64CertificateArray);
            return;
        }
    }

    /**
     * Retrieve the details of the trust certificates in the private
     * certificate store.
     *
     * @return An array of X509Certificate
     * @throws AppCertificateStoreNotInUseException if System certificate store
     *            is in use as no private certificate store is present
     */
    public X509Certificate[] getCertificates()
            throws AppCertificateStoreNotInUseException {

        if (!isCertificateStoreInUse()) {
            Log.w("Cannot retrieve certificate details from System certificate store");
            throw new AppCertificateStoreNotInUseException();
        } else {
            String[] base64CertificateArray = nativeGetCertificates();
            // A null from native means retrieval failed. It is passed to the caller as null, which
            // is distinct from the exception thrown when no store exists.
            if (null == base64CertificateArray) {
                Log.d("Failed to retrieve certificate details from the private trust store");
                return null;
            }
            short index = 0;
            X509Certificate[] storeCertificateArray = new X509Certificate[base64CertificateArray.length];
            // Entries that fail to convert are skipped, so the array keeps the input length and
            // its unfilled tail slots are null. For example, three strings with the middle one
            // unreadable give [cert0, cert2, null].
            for(String certificate : base64CertificateArray) {
                X509Certificate x509 = CertificateUtils.convertToX509Certificate(certificate);
                if(x509 != null) {
                    storeCertificateArray[index++] = x509;
                }
            }

            return storeCertificateArray;
        }
    }

    /**
     * Delete the private certificate store.
     *
     * @throws AppCertificateStoreNotInUseException if System certificate store
     *            is in use as no private certificate store is present
     */
    public void deleteCertificateStore()
            throws AppCertificateStoreNotInUseException {
        if (!isCertificateStoreInUse()) {
            // No certificate store is in use.
            Log.w("Cannot delete System certificate store");
            throw new AppCertificateStoreNotInUseException();
        } else {
            nativeDeleteCertificateStore();
        }
    }
    
    /**
     * Validate user certificate chain. If the validation fails due to
     * CERT_VALIDATION_UNKNOWN_ISSUER, the user may add a trusted root CA
     * anchor and rerun root CA anchor validation. If {@link CertificateManager}
     * has a private certificate store in use, it will be used to validate the
     * chain.
     *
     * @param chain chain of user certificates
     * @param completionHandler CertificateValidationCallback handler
     */
    public void validateCertificates(final X509Certificate[] chain,
            CertificateValidationCompletionHandler completionHandler) {
        // Errors reach the handler only when it is non-null; with a null handler, an encoding or
        // internal failure is dropped. An encoding failure maps to
        // CERT_VALIDATION_ERR_CERT_ENCODING, and IllegalStateException maps to
        // CERT_VALIDATION_ERR_INTERNAL_ERROR.
        try {
            String[] base64CertificateArray = CertificateUtils.convertToPEMStringArray(chain);
            nativeValidateCertificates(base64CertificateArray, completionHandler);
        } catch (CertificateEncodingException cee) {
            if (completionHandler != null) {
                Log.d("Certificate validation failed due to corrupted certificates.", cee);
                completionHandler
                        .onError(new CertificateValidationException(
                                CertificateValidationResult.CERT_VALIDATION_ERR_CERT_ENCODING));
            }
        } catch (IllegalStateException e) {
            if (completionHandler != null) {
                Log.d("Certificate validation failed due to an internal API error.", e);
                completionHandler
                        .onError(new CertificateValidationException(
                                CertificateValidationResult.CERT_VALIDATION_ERR_INTERNAL_ERROR));
            }
        }
    }

    /**
     * Validate user certificate chain. If the validation fails due to
     * CERT_VALIDATION_UNKNOWN_ISSUER, the user may add a trusted root CA
     * anchor and rerun root CA anchor validation.
     *
     * @param chain chain of user certificates
     * @param overridePrivateTrustStore true if the user wants to override the private certificate store
     * @param completionHandler CertificateValidationCallback handler
     */
    public void validateCertificates(final X509Certificate[] chain,
                                     boolean overridePrivateTrustStore, CertificateValidationCompletionHandler completionHandler) {
        // Same error mapping and null-handler behaviour as the two-argument overload.
        try {
            String[] base64CertificateArray = CertificateUtils
                    .convertToPEMStringArray(chain);
            nativeValidateCertificates(base64CertificateArray, overridePrivateTrustStore, completionHandler);
        } catch (CertificateEncodingException cee) {
            if (completionHandler != null) {
                Log.d("Certificate validation failed due to corrupted certificates.", cee);
                completionHandler
                        .onError(new CertificateValidationException(
                                CertificateValidationResult.CERT_VALIDATION_ERR_CERT_ENCODING));
            }
        } catch (IllegalStateException e) {
            if (completionHandler != null) {
                Log.d("Certificate validation failed due to an internal API error.", e);
                completionHandler
                        .onError(new CertificateValidationException(
                                CertificateValidationResult.CERT_VALIDATION_ERR_INTERNAL_ERROR));
            }
        }
    }

    /**
     * Validate user certificate chain. If the validation fails due to
     * CERT_VALIDATION_UNKNOWN_ISSUER, the user may add a trusted root CA
     * anchor and rerun root CA anchor validation. If {@link CertificateManager}
     * has a private certificate store in use, it will be used to validate the
     * chain. If set to non-empty, the {@code expectedServiceDomain},
     * {@code expectedHostname} and {@code port} are used to validate the {@code chain}.
     *
     * @param chain chain of user certificates
     * @param expectedServiceDomain fully qualified domain name to validate. Set it to empty string
     *             to bypass validation.
     * @param expectedHostname hostname to validate. Set it to empty string to
     *            bypass validation.
     * @param port port number used along with the {@code expectedHostname}. Set {@code
     *             port} to 0 to bypass the validation.
     * @param completionHandler CertificateValidationCallback handler
     */
    public void validateCertificates(final X509Certificate[] chain,
            String expectedServiceDomain, String expectedHostname,
            int port, CertificateValidationCompletionHandler completionHandler) {
        // Same error mapping and null-handler behaviour as the two-argument overload.
        try {
            String[] base64CertificateArray = CertificateUtils
                    .convertToPEMStringArray(chain);
            nativeValidateCertificates(base64CertificateArray, expectedServiceDomain,
                    expectedHostname, port, completionHandler);
        } catch (CertificateEncodingException cee) {
            if (completionHandler != null) {
                Log.d("Certificate validation failed due to corrupted certificates.", cee);
                completionHandler
                        .onError(new CertificateValidationException(
                                CertificateValidationResult.CERT_VALIDATION_ERR_CERT_ENCODING));
            }
        } catch (IllegalStateException e) {
            if (completionHandler != null) {
                Log.d("Certificate validation failed due to an internal API error.", e);
                completionHandler
                        .onError(new CertificateValidationException(
                                CertificateValidationResult.CERT_VALIDATION_ERR_INTERNAL_ERROR));
            }
        }
    }

    /**
     * Validate user certificate chain. If set to non-empty, the {@code expectedServiceDomain},
     * {@code expectedHostname} and {@code port} are used to validate the {@code chain}.
     *
     * @param chain chain of user certificates
     * @param expectedServiceDomain fully qualified domain name to validate. Set it to empty string
     *             to bypass validation.
     * @param expectedHostname hostname to validate. Set it to empty string to
     *            bypass validation.
     * @param port port number used along with the {@code expectedHostname}. Set {@code
     *             port} to 0 to bypass the validation.
     * @param overridePrivateTrustStore true if the user wants to override the private certificate store
     * @param completionHandler CertificateValidationCallback handler
     */
    public void validateCertificates(final X509Certificate[] chain,
             String expectedServiceDomain, String expectedHostname,
                     int port, boolean overridePrivateTrustStore,
                     CertificateValidationCompletionHandler completionHandler) {
        // Same error mapping and null-handler behaviour as the two-argument overload.
        try {
            String[] base64CertificateArray = CertificateUtils
                    .convertToPEMStringArray(chain);
            nativeValidateCertificates(base64CertificateArray, expectedServiceDomain,
                    expectedHostname, port, overridePrivateTrustStore, completionHandler);
        } catch (CertificateEncodingException cee) {
            if (completionHandler != null) {
                Log.d("Certificate validation failed due to corrupted certificates.", cee);
                completionHandler
                        .onError(new CertificateValidationException(
                                CertificateValidationResult.CERT_VALIDATION_ERR_CERT_ENCODING));
            }
        } catch (IllegalStateException e) {
            if (completionHandler != null) {
                Log.d("Certificate validation failed due to an internal API error.", e);
                completionHandler
                        .onError(new CertificateValidationException(
                                CertificateValidationResult.CERT_VALIDATION_ERR_INTERNAL_ERROR));
            }
        }
    }

    /**
     * Populate client certificate store with certificate and private key
     * of client identity
     * <p>
     * Only one instance of private certificate key store can exist
     * at any time.
     *
     * @param chain array of certificates of client identity starting
     *               from client certificate and ending with root certificate
     * @param privateKey private key of client identity
     * @throws CertificateEncodingException if it is not possible to encode
     *                client certificate
     * @throws AppCertificateStoreException if it is not possible to populate the
     *                client certificate key store
     */
    public void setClientIdentityCertificateChain(final X509Certificate[] chain, final PrivateKey privateKey)
            throws CertificateEncodingException, AppCertificateStoreException, InvalidKeyException {
        String[] pemCertificateArray;
        String privateKeyString;
        // Checked here so that a null key gives IllegalArgumentException rather than failing on
        // getAlgorithm.
        if(null == privateKey) {
            Log.e("Private Key is null, cannot proceed.");
            throw new IllegalArgumentException("Private key is null.");
        }

        // Only an algorithm name of exactly "RSA" passes this check.
        if (!privateKey.getAlgorithm().equals("RSA")) {
            Log.e("Only RSA Private keys are supported.");
            throw new InvalidKeyException("Unsupported Key algorithm " + privateKey.getAlgorithm());
        }

        // The chain and the key are both encoded before the native call, so a failure in either
        // stops before native code is reached.
        pemCertificateArray = CertificateUtils.convertToPEMStringArray(chain);
        privateKeyString = encodeRSAPrivateKeyToPKCS8(privateKey);

        nativeSetClientIdentityCertificateChain(pemCertificateArray, privateKeyString);
        return;
    }

    /**
     * Converts the RSA private key to an unencrypted RSA private key in PKCS#8
     * format for use with the SDK.
     * The caller needs to ensure that the provided key is a valid RSA private
     * key.
     *
     * @param key The private key which needs to be encoded.
     * @return The PEM Encoded RSA private key in PKCS#8 format.
     * @throws InvalidKeyException This exception is thrown if the key is
     * unsupported or cannot be encoded.
     * @throws CertificateEncodingException This exception is thrown if key
     * encoding fails.
     */
    private String encodeRSAPrivateKeyToPKCS8(PrivateKey key)
            throws InvalidKeyException, CertificateEncodingException {
        String ret;

        if (null == key) {
            throw new IllegalArgumentException("Private key is null.");
        }
        String algorithm = key.getAlgorithm();
        if (!algorithm.equalsIgnoreCase("RSA")) {
            throw new InvalidKeyException("Unsupported private key algorithm : " + algorithm);
        }
        String format = key.getFormat();
        // Key.getFormat and getEncoded return null when a key does not support encoding; both
        // cases are rejected as InvalidKeyException.
        if (null == format) {
            throw new InvalidKeyException("Private key does not support encoding.");
        }
        byte[] encodedByteArray = key.getEncoded();
        if (null == encodedByteArray) {
            throw new InvalidKeyException("Private key does not support encoding.");
        }
        // PKCS#8 bytes are wrapped as PEM directly. PKCS#1 is wrapped as PEM and then converted
        // natively, and a null from that conversion becomes CertificateEncodingException. Any
        // other format is rejected.
        if (format.equalsIgnoreCase("PKCS#8")) {
            // no need for conversion format is already PKCS#8
            ret = CertificateUtils.convertPKCS8ToPEMString(encodedByteArray);
        } else if (format.equalsIgnoreCase("PKCS#1")) {
            // need to convert format first before using
            ret = nativeConvertPKCS1ToPKCS8RSAPrivateKey(CertificateUtils.convertPKCS1ToPEMString(encodedByteArray));
            if (null == ret) {
                throw new CertificateEncodingException("Failed to convert the private key from PKCS#1 to PKCS#8");
            }
        } else {
            throw new InvalidKeyException("Unsupported key encoding format.");
        }

        return ret;
    }

    /**
     * Retrieve the adapter's client identity certificate.
     * @return An instance of X509Certificate.
     */
    public X509Certificate getClientIdentityCertificate() {
        String base64CertificateString = nativeGetClientIdentityCertificate();
        return CertificateUtils.convertToX509Certificate(base64CertificateString);
    }

    /**
     * Deletes the entire client identity certificate chain present
     * in the client key store.
     *
     * @throws CertificateStoreException if it is not possible to delete
     *              the client identity certificate chain.
     */
    public void deleteClientIdentityCertificateChain() throws CertificateStoreException {
        nativeDeleteClientIdentityCertificateChain();
    }

    /**
     * Gets the SSO client identity certificate chain.
     *
     * @return the certificate chain with the root certificate last, null if no certificates exist
     */
    public X509Certificate[] getClientIdentityCertificateChain() {
        String[] base64CertificateArray = nativeGetClientIdentityCertificateChain();
        // A null from native means no chain is stored.
        if (null == base64CertificateArray) {
            return null;
        }

        return CertificateUtils.convertToX509CertificateList(base64CertificateArray);
    }

    /**
     * Gets the SSO client private used with the client certificate chain.
     *
     * @return the private key or null if none exists
     */
    public PrivateKey getClientPrivateKey() {
        String base64Key = nativeGetClientPrivateKey();
        // An empty string from native means no key is stored.
        if (base64Key.isEmpty()) {
            return null;
        }

        return CertificateUtils.convertPKCS8ToPrivateKey(base64Key);
    }

    /**
     * Gets the SSO client identity certificate chain and private key
     * as a PKCS12 key store.
     *
     * @param password this will be used by {@link KeyStore} while storing the
     *                 key store as a PKCS12 file.
     * @return the PKCS12 key store
     * @throws KeyStoreException if any error occur while constructing the
     *              key store, or if no client identity exists
     */
    public KeyStore getClientIdentityAsPKCS12KeyStore(char[] password) throws KeyStoreException {
        try {
            // load with a null stream initializes an empty in-memory store; nothing is read.
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(null, password);

            X509Certificate[] identityCertificateChain = getClientIdentityCertificateChain();
            PrivateKey privateKey = getClientPrivateKey();
            // Both parts are required, because setKeyEntry needs the key together with its chain.
            if(null == identityCertificateChain || null == privateKey){
                throw new KeyStoreException("Certificate chain or private key is null");
            }

            // The entry alias is fixed, and the same password protects the key entry.
            keystore.setKeyEntry(
                    "av-identity",
                    privateKey,
                    password,
                    identityCertificateChain);

            return keystore;
        } catch (CertificateException e) {
            throw new KeyStoreException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyStoreException(e);
        } catch (IOException e) {
            throw new KeyStoreException(e);
        }
    }

    /**
     * Call this enroll() to renew or re-issue a new certificate.
     * @param configuration the SCEP Enrollment Configuration wherein the clients need to provide the challenge password.
     * @param credentialProvider callback to provide enrollment credentials.
     * @param completionHandler callback to report the enrollment success or failure.
     */
    public void enroll(final ScepConfiguration configuration,
                       EnrollmentCredentialProvider credentialProvider,
                       CertificateEnrollmentCompletionHandler completionHandler) {

        // The provider is asked only if the password or the common name is missing or empty. Then
        // both values are overwritten from the credentials, even one that was already present, and
        // the caller's configuration object is modified.
        if ((null == configuration.getChallengePassword())
                || configuration.getChallengePassword().isEmpty()
                || (null == configuration.getCertificateCommonName())
                || configuration.getCertificateCommonName().isEmpty()) {
            // If either the ChallengePassword or CertificateCommonName isn't present, we will query the
            // application for the same.
            EnrollmentCredential credentials = credentialProvider.OnEnrollmentAuthenticationChallenge();
            configuration.setCertificateCommonName(credentials.getCommonName());
            configuration.setChallengePassword(credentials.getEnrollmentPassword());
        }
        nativeEnroll(configuration, completionHandler);
    }

    /**
     * Callback to notify client application of certificate validation result.
     *
     * @param result
     *            certificate validation result
     * @param errorMessage error message in case of CERT_VALIDATION_ERR_INTERNAL_ERROR
     * @param completionHandler CertificateValidationCallback handler
     */
    private void onCertificateValidationResult(
            CertificateValidationResult result, String errorMessage, CertificateValidationCompletionHandler completionHandler) {
        // Not called from Java code in this class; it receives the handler that was passed to a
        // validateCertificates overload. Only CERT_VALIDATION_TRUSTED counts as success.
        Log.d(TAG + ".onCertificateValidationResult()");

        if (completionHandler != null) {
            if( result == CertificateValidationResult.CERT_VALIDATION_TRUSTED) {
                completionHandler.onSuccess();
            } else {
                completionHandler.onError(new CertificateValidationException(result, errorMessage));
            }
        }
    }

    /**
     * Callback to notify client application of certificate expiry notification.
     *
     * @param certificate
     *            Base 64 encoded string of certificate
     */
    private void onCertificateExpiryNotification(final String certificate, int numberOfDaysToExpire) {
        Log.d(TAG + ".onCertificateExpiryNotification()");
        if(mListeners == null) {
            // no listeners have been setup
            return;
        }
        // send the notification of an expiring certificate to the registered listeners
        Iterator<CertificateStatusListener> iter = mListeners.iterator();
        while(iter.hasNext()) {
            CertificateStatusListener item = iter.next();
            // Parsed inside the loop, so each listener receives its own certificate instance.
            X509Certificate x509Certificate = CertificateUtils.convertToX509Certificate(certificate);
            item.onCertificateExpiryNotification(x509Certificate, numberOfDaysToExpire);
        }
    }

    /**
     * Callback to notify client application of certificate enrollment result.
     *
     * @param base64CertificateArray
     *            base64encoded string array of certificates.
     * @param base64PrivateKey
     *              base64encoded PKCS#8 private key
     * @param result
     *            certificate enrollment result
     * @param errorText
     *            additional debug information on failure
     * @param completionHandler enrollment completion handler
     */
    private void onCertificateEnrollmentResult(String[] base64CertificateArray,
                                               String base64PrivateKey, CertificateEnrollmentResult result, String errorText,
                                               CertificateEnrollmentCompletionHandler completionHandler) {
        Log.d(TAG + ".onCertificateEnrollmentResult()");

        if (completionHandler != null) {
            // On success, the chain and the key are converted from their base64 forms before the
            // handler sees them. With a null handler, the result is dropped.
            if (result == CertificateEnrollmentResult.SUCCESS) {
                X509Certificate[] x509CertificateChain = CertificateUtils.convertToX509CertificateList(base64CertificateArray);
                PrivateKey privateKey = CertificateUtils.convertPKCS8ToPrivateKey(base64PrivateKey);
                completionHandler.onSuccess(x509CertificateChain, privateKey);
            } else {
                completionHandler.onError(new CertificateEnrollmentException(result, errorText));
            }
        }
    }


    /**
     * Native methods
     */
    private native boolean nativeIsCertificateStoreInUse();

    private native void nativeSetCertificates(final String[] base64CertificateArray);

    private native String[] nativeGetCertificates();

    private native void nativeDeleteCertificateStore();

    /**
     * These overloads mirror the public validateCertificates variants one to one; the boolean
     * carries overridePrivateTrustStore.
     */
    private native void nativeValidateCertificates(
            final String[] certificateArray,
            CertificateValidationCompletionHandler completionHandler);

    private native void nativeValidateCertificates(
            final String[] certificateArray, boolean override,
            CertificateValidationCompletionHandler completionHandler);

    private native void nativeValidateCertificates(
            final String[] certificateArray,
            String expectedServiceDomain,
            String expectedHostname, int port,
            CertificateValidationCompletionHandler completionHandler);

    private native void nativeValidateCertificates(
            final String[] certificateArray,
            String expectedServiceDomain, String expectedHostname,
            int port, boolean override,
            CertificateValidationCompletionHandler completionHandler);

    private native void nativeSetClientIdentityCertificateChain(
            String[] base64CertificateArray,
            String base64PrivateKey);

    private native String nativeGetClientIdentityCertificate();

    private native void nativeDeleteClientIdentityCertificateChain();

    private native String[] nativeGetClientIdentityCertificateChain();

    /**
     * This JNI function converts the PKCS#1 format RSA private key to
     * its corresponding PKCS#8 equivalent.
     * @param pkcs1pemKey The RSA private key in PKCS#1 format.
     * @return The key in PKCS #8 format or null if the conversion failed.
     */
    private native String nativeConvertPKCS1ToPKCS8RSAPrivateKey(String pkcs1pemKey);

    private native String nativeGetClientPrivateKey();

    private native void nativeEnroll(final ScepConfiguration configuration,
                                    CertificateEnrollmentCompletionHandler completionHandler);

    public native void dispose();

}

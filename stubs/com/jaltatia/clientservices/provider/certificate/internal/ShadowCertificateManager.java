package com.jaltatia.clientservices.provider.certificate.internal;

import com.jaltatia.clientservices.common.ScepConfiguration;
import com.jaltatia.clientservices.provider.certificate.CertificateEnrollmentCompletionHandler;
import com.jaltatia.clientservices.provider.certificate.CertificateEnrollmentResult;
import com.jaltatia.clientservices.provider.certificate.CertificateManager;
import com.jaltatia.clientservices.provider.certificate.CertificateValidationCompletionHandler;
import com.jaltatia.clientservices.provider.certificate.CertificateValidationResult;
import com.jaltatia.standin.ScepAuthority;
import com.jaltatia.standin.SoftwareAndroidKeyStore;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the native certificate core behind {@link CertificateManager}'s natives. Like the
 * core, it drives one {@link AndroidCertificateProvider} per manager (made with the security
 * policy fields set from the core's configuration, then {@code createStore()}), and answers the
 * manager's callbacks on its own thread: validation results, enrollment results (certificates
 * issued by {@link ScepAuthority}), and expiry notices for the client identity certificate when
 * its own end date is near. PKCS#1 keys are converted to PKCS#8 as the core does.
 */
@Implements(CertificateManager.class)
public class ShadowCertificateManager {

    /** Days before the identity certificate's end date from which expiry notices are sent. */
    public static final int EXPIRY_NOTICE_DAYS = 30;

    private static TrustStoreMode sTrustStoreMode = TrustStoreMode.PRIVATE_ONLY;

    @RealObject
    private CertificateManager mManager;

    private AndroidCertificateProvider mProvider;
    private ExecutorService mCoreThread;
    private final AtomicInteger mRequestIds = new AtomicInteger();

    /**
     * The core's trust store mode setting, applied to the providers of managers used after it.
     */
    public static void setTrustStoreMode(TrustStoreMode mode) {
        sTrustStoreMode = mode;
    }

    @Resetter
    public static void reset() {
        sTrustStoreMode = TrustStoreMode.PRIVATE_ONLY;
        ScepAuthority.setChallengePassword(null);
    }

    private synchronized AndroidCertificateProvider provider() {
        if (mProvider == null) {
            SoftwareAndroidKeyStore.install();
            AndroidCertificateProviderSecurityPolicy policy = new AndroidCertificateProviderSecurityPolicy();
            try {
                Field mode = AndroidCertificateProviderSecurityPolicy.class.getDeclaredField("mTrustStoreMode");
                mode.setAccessible(true);
                mode.set(policy, sTrustStoreMode);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            mProvider = new AndroidCertificateProvider(policy);
            mProvider.createStore();
            mCoreThread = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "certificate-core");
                thread.setDaemon(true);
                return thread;
            });
            notifyIdentityExpiry();
        }
        return mProvider;
    }

    @Implementation
    protected boolean nativeIsCertificateStoreInUse() {
        return provider().isCertificateStoreInUse();
    }

    @Implementation
    protected void nativeSetCertificates(String[] base64CertificateArray)
            throws com.jaltatia.clientservices.provider.certificate.AppCertificateStoreException {
        try {
            provider().setCertificates(base64CertificateArray);
        } catch (CertificateException | CertificateStoreException e) {
            throw new com.jaltatia.clientservices.provider.certificate.AppCertificateStoreException(e.toString());
        }
    }

    @Implementation
    protected String[] nativeGetCertificates() {
        try {
            return provider().getCertificates();
        } catch (CertificateStoreException e) {
            return null;
        }
    }

    @Implementation
    protected void nativeDeleteCertificateStore()
            throws com.jaltatia.clientservices.provider.certificate.AppCertificateStoreNotInUseException,
            com.jaltatia.clientservices.provider.certificate.CertificateStoreException {
        try {
            provider().deleteCertStore();
        } catch (AppCertificateStoreNotInUseException e) {
            throw new com.jaltatia.clientservices.provider.certificate.AppCertificateStoreNotInUseException(e);
        } catch (CertificateStoreException e) {
            throw new com.jaltatia.clientservices.provider.certificate.CertificateStoreException(e);
        }
    }

    @Implementation
    protected void nativeValidateCertificates(String[] certificateArray,
            CertificateValidationCompletionHandler completionHandler) {
        validate(certificateArray, "", "", 0, false, completionHandler);
    }

    @Implementation
    protected void nativeValidateCertificates(String[] certificateArray, boolean override,
            CertificateValidationCompletionHandler completionHandler) {
        validate(certificateArray, "", "", 0, override, completionHandler);
    }

    @Implementation
    protected void nativeValidateCertificates(String[] certificateArray, String expectedServiceDomain,
            String expectedHostname, int port, CertificateValidationCompletionHandler completionHandler) {
        validate(certificateArray, expectedServiceDomain, expectedHostname, port, false, completionHandler);
    }

    @Implementation
    protected void nativeValidateCertificates(String[] certificateArray, String expectedServiceDomain,
            String expectedHostname, int port, boolean override,
            CertificateValidationCompletionHandler completionHandler) {
        validate(certificateArray, expectedServiceDomain, expectedHostname, port, override, completionHandler);
    }

    /**
     * Validates on the core thread and answers onCertificateValidationResult. A trust failure (the
     * trust manager's exception wrapped by the provider) is an unknown issuer; an unreadable
     * certificate an encoding error; anything else (dates, host names) an error with its reason.
     */
    private void validate(String[] chain, String domain, String host, int port, boolean override,
            CertificateValidationCompletionHandler handler) {
        final AndroidCertificateProvider provider = provider();
        final int requestId = mRequestIds.incrementAndGet();
        mCoreThread.execute(() -> {
            CertificateValidationResult result = CertificateValidationResult.CERT_VALIDATION_TRUSTED;
            String message = null;
            try {
                provider.validateCertificates(chain, domain, host, port, override, requestId);
            } catch (CertificateParsingException e) {
                result = CertificateValidationResult.CERT_VALIDATION_ERR_CERT_ENCODING;
                message = e.toString();
            } catch (CertificateException e) {
                boolean untrusted = e.getClass() == CertificateException.class && e.getCause() != null;
                result = untrusted ? CertificateValidationResult.CERT_VALIDATION_UNKNOWN_ISSUER
                        : CertificateValidationResult.CERT_VALIDATION_ERR_INTERNAL_ERROR;
                message = e.toString();
            } catch (RuntimeException e) {
                result = CertificateValidationResult.CERT_VALIDATION_ERR_INTERNAL_ERROR;
                message = e.toString();
            }
            callBack("onCertificateValidationResult",
                    new Class<?>[] {CertificateValidationResult.class, String.class,
                            CertificateValidationCompletionHandler.class},
                    result, message, handler);
        });
    }

    @Implementation
    protected void nativeSetClientIdentityCertificateChain(String[] base64CertificateArray,
            String base64PrivateKey)
            throws com.jaltatia.clientservices.provider.certificate.AppCertificateStoreException {
        try {
            provider().setClientIdentityCertificateChain(base64CertificateArray, base64PrivateKey);
        } catch (CertificateException | CertificateStoreException e) {
            throw new com.jaltatia.clientservices.provider.certificate.AppCertificateStoreException(e.toString());
        }
        notifyIdentityExpiry();
    }

    @Implementation
    protected String nativeGetClientIdentityCertificate() {
        String[] chain = provider().getClientIdentityCertificateChain();
        return chain.length == 0 ? null : chain[0];
    }

    @Implementation
    protected void nativeDeleteClientIdentityCertificateChain()
            throws com.jaltatia.clientservices.provider.certificate.CertificateStoreException {
        try {
            provider().deleteClientIdentityCertificateChain();
        } catch (CertificateStoreException e) {
            throw new com.jaltatia.clientservices.provider.certificate.CertificateStoreException(e);
        }
    }

    @Implementation
    protected String[] nativeGetClientIdentityCertificateChain() {
        String[] chain = provider().getClientIdentityCertificateChain();
        return chain.length == 0 ? null : chain;
    }

    @Implementation
    protected String nativeConvertPKCS1ToPKCS8RSAPrivateKey(String pkcs1pemKey) {
        try {
            PrivateKeyInfo info = new PrivateKeyInfo(
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    RSAPrivateKey.getInstance(pemBody(pkcs1pemKey)));
            return CertificateUtils.convertPKCS8ToPEMString(info.getEncoded());
        } catch (java.io.IOException | IllegalArgumentException e) {
            return null;
        }
    }

    @Implementation
    protected String nativeGetClientPrivateKey() {
        String key = provider().getClientPrivateKey();
        return key == null ? "" : key;
    }

    @Implementation
    protected void nativeEnroll(ScepConfiguration configuration,
            CertificateEnrollmentCompletionHandler completionHandler) {
        final String commonName = configuration.getCertificateCommonName();
        final String password = configuration.getChallengePassword();
        provider();
        mCoreThread.execute(() -> {
            String[] chain = null;
            String key = null;
            CertificateEnrollmentResult result = CertificateEnrollmentResult.SUCCESS;
            String errorText = null;
            try {
                ScepAuthority.Issued issued = ScepAuthority.enroll(commonName, password);
                if (issued == null) {
                    result = CertificateEnrollmentResult.AUTHENTICATION_FAILURE;
                    errorText = "The certificate authority refused the challenge password.";
                } else {
                    chain = CertificateUtils.convertToPEMStringArray(issued.chain);
                    key = CertificateUtils.convertPKCS8ToPEMString(issued.keys.getPrivate().getEncoded());
                }
            } catch (GeneralSecurityException e) {
                result = CertificateEnrollmentResult.AUTHENTICATION_FAILURE;
                errorText = e.toString();
            }
            callBack("onCertificateEnrollmentResult",
                    new Class<?>[] {String[].class, String.class, CertificateEnrollmentResult.class,
                            String.class, CertificateEnrollmentCompletionHandler.class},
                    chain, key, result, errorText, completionHandler);
        });
    }

    @Implementation
    protected void dispose() {
        if (mCoreThread != null) {
            mCoreThread.shutdown();
        }
    }

    /**
     * Sends an expiry notice for the identity certificate when its end date is within
     * {@link #EXPIRY_NOTICE_DAYS}, with the whole days left.
     */
    private void notifyIdentityExpiry() {
        String[] chain = mProvider.getClientIdentityCertificateChain();
        if (chain.length == 0) {
            return;
        }
        X509Certificate certificate = CertificateUtils.convertToX509Certificate(chain[0]);
        // The wall clock, as certificate checks use it (Robolectric fakes System.currentTimeMillis()).
        long daysLeft = TimeUnit.MILLISECONDS.toDays(
                certificate.getNotAfter().getTime() - new java.util.Date().getTime());
        if (daysLeft <= EXPIRY_NOTICE_DAYS) {
            mCoreThread.execute(() -> callBack("onCertificateExpiryNotification",
                    new Class<?>[] {String.class, int.class}, chain[0], (int) daysLeft));
        }
    }

    private static byte[] pemBody(String pem) {
        StringBuilder body = new StringBuilder();
        for (String line : pem.split("\r?\n")) {
            if (!line.startsWith("-----")) {
                body.append(line.trim());
            }
        }
        return Base64.getDecoder().decode(body.toString());
    }

    /** Calls a private callback of the manager, as the core does through JNI. */
    private void callBack(String name, Class<?>[] types, Object... args) {
        try {
            Method callback = CertificateManager.class.getDeclaredMethod(name, types);
            callback.setAccessible(true);
            callback.invoke(mManager, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

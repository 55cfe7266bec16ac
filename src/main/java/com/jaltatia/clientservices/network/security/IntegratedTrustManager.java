/*
 * Adapts the asynchronous CertificateManager to the blocking X509TrustManager contract. Client and
 * server checks both go through validate, which starts the manager's validation and blocks the
 * calling thread on a latch until a completion callback fires. A reported error becomes a
 * CertificateException, which fails the TLS handshake. The flag fixed at construction decides for
 * every check whether the private trust store is overridden.
 */
package com.jaltatia.clientservices.network.security;

import com.jaltatia.clientservices.provider.certificate.CertificateManager;
import com.jaltatia.clientservices.provider.certificate.CertificateValidationCompletionHandler;
import com.jaltatia.clientservices.provider.certificate.CertificateValidationException;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.X509TrustManager;

/*
 * Trust Manager used by an Integrated SSL Socket Factory: peer chains are validated by the
 * Integrated certificate manager, with its private trust store when one is in use.
 */
public class IntegratedTrustManager implements X509TrustManager {

    private final CertificateManager mCertificateManager;
    private final boolean mOverridePrivateTrustStore;

    /**
     * Constructor
     *
     * @param certificateManager Integrated certificate manager
     */
    public IntegratedTrustManager(CertificateManager certificateManager) {
        // Passes false, so the private trust store is not overridden.
        this(certificateManager, false);
    }

    /**
     * Constructor
     *
     * @param certificateManager Integrated certificate manager
     * @param overridePrivateTrustStore true to validate against the system trust store only
     */
    public IntegratedTrustManager(CertificateManager certificateManager, boolean overridePrivateTrustStore) {
        mCertificateManager = certificateManager;
        mOverridePrivateTrustStore = overridePrivateTrustStore;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        validate(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        validate(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No issuers are offered; trust is decided entirely in validate.
        return new X509Certificate[0];
    }

    /**
     * Validates the chain and waits for the result, which may arrive on this thread or another.
     */
    private void validate(X509Certificate[] chain) throws CertificateException {
        // One count: either callback releases the waiting thread.
        final CountDownLatch completed = new CountDownLatch(1);
        // A one-element array lets the anonymous handler hand the error back, since captured
        // locals must be effectively final.
        final CertificateValidationException[] error = new CertificateValidationException[1];

        mCertificateManager.validateCertificates(chain, mOverridePrivateTrustStore,
                new CertificateValidationCompletionHandler() {
                    @Override
                    public void onSuccess() {
                        completed.countDown();
                    }

                    @Override
                    public void onError(CertificateValidationException ex) {
                        error[0] = ex;
                        completed.countDown();
                    }
                });
        try {
            // Waits with no timeout; the latch also guarantees that an error written before
            // countDown is visible once await returns, even when the handler ran on another
            // thread.
            completed.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so callers further up can still see
            // it, then fails the check.
            Thread.currentThread().interrupt();
            throw new CertificateException(e);
        }
        if (error[0] != null) {
            throw new CertificateException(error[0]);
        }
    }
}

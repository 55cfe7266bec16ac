/*
 * Verifies a TLS peer by handing its certificate chain and the target hostname to
 * CertificateManager, then turning the asynchronous verdict into a synchronous one. Each verify
 * entry point obtains certificates (from a session, from a socket after handshaking, or from a
 * single certificate) and passes them to validate. It then maps a failure to the form its
 * interface expects: false, IOException or SSLException. validate blocks the calling thread on a
 * fresh lock and condition until IntegratedCertificateValidationHandler is answered.
 */
package com.jaltatia.clientservices.network.security;

import android.util.Log;

import com.jaltatia.clientservices.provider.certificate.CertificateManager;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

public class IntegratedHostnameVerifier implements X509HostnameVerifier {

    private CertificateManager mCertificateManager;
    /**
     * This flag is passed unchanged to every validateCertificates call.
     */
    private boolean mOverridePrivateTrustStore;

    /**
     * Constructor
     *
     * @param certificateManager Integrated certificate manager
     */
    public IntegratedHostnameVerifier(CertificateManager certificateManager, boolean overridePrivateTrustStore) {
        mCertificateManager = certificateManager;
        mOverridePrivateTrustStore = overridePrivateTrustStore;
    }

    /**
     * Constructor
     *
     * @param certificateManager Integrated certificate manager
     */
    public IntegratedHostnameVerifier(CertificateManager certificateManager) {
        // Defaults to not overriding the private trust store.
        this(certificateManager, false);
    }

    /**
     * Converts an instance of Certificate variable to X509 instance.
     */
    private static X509Certificate[] convertToX509(Certificate[] certificate) {
        X509Certificate[] x509Certificates = null;

        // Only an array whose runtime type is X509Certificate[] is accepted. Any other array, or
        // null, yields null.
        if (certificate instanceof X509Certificate[]) {
            x509Certificates = (X509Certificate[]) certificate;
        } else {
            Log.println(Log.ERROR, "JaltatiaClientServices",
                    "IntegratedHostnameVerifier: Could not convert Certificate to X509Certificate");
        }
        return x509Certificates;
    }

    private void validate(X509Certificate[] certificates, String hostname) throws CertificateException {

        // A new lock and condition per call keep concurrent verifications waiting separately.
        final Lock lock = new ReentrantLock();
        final Condition completed = lock.newCondition();

        IntegratedCertificateValidationHandler completionHandler = new
                IntegratedCertificateValidationHandler(lock, completed);

        try {
            // The lock is taken before validateCertificates, so a callback fired on another thread
            // cannot signal before this thread reaches await. await releases the lock while it
            // waits.
            lock.lock();
            mCertificateManager.validateCertificates(certificates, "", hostname, 0, mOverridePrivateTrustStore,completionHandler);
            // An error found on this thread (an encoding error) is answered before the wait.
            while (!completionHandler.isAnswered()) {
                completed.await();
            }
        } catch (InterruptedException ex) {
            // Interruption ends the wait. The stored exception is wrapped as it stands, which is
            // null if no answer had arrived yet.
            throw new CertificateException(completionHandler.getCertificateValidationException());

        } finally {
            lock.unlock();
        }

        // Required incase the Certificate Validation process threw an exception
        if (completionHandler.getCertificateValidationException() != null) {
            throw new CertificateException(completionHandler.getCertificateValidationException());
        }

    }

    @Override
    public boolean verify(String hostname, SSLSession session) {

        X509Certificate[] certificates = null;

        // Extract the peer certificates.
        try {
            // getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
            // authenticated. In that case the method returns false without validating.
            certificates = convertToX509(session.getPeerCertificates());
        } catch (SSLPeerUnverifiedException e) {
            Log.e("JaltatiaClientServices", "IntegratedHostnameVerifier: getPeerCertificates failed");
            return false;
        }

        // Validate the peer certificates.
        try {
            validate(certificates, hostname);
        } catch (CertificateException e) {
            Log.e("JaltatiaClientServices", "IntegratedHostnameVerifier: verify failed");
            return false;
        }

        return true;
    }

    @Override
    public void verify(String hostname, SSLSocket ssl) throws IOException {
        // Start handshake of ssl socket.
        ssl.startHandshake();

        // Extract peer certificates.
        X509Certificate[] certificates = null;
        try {
            // startHandshake runs first so that getSession returns the negotiated session holding
            // the peer's chain. An unverified peer is rethrown as IOException.
            certificates = convertToX509(ssl.getSession().getPeerCertificates());
        } catch (SSLPeerUnverifiedException e) {
            Log.e("JaltatiaClientServices", "IntegratedHostnameVerifier: getPeerCertificates failed");
            throw new IOException(e);
        }

        // Validate the peer certificate.
        try {
            validate(certificates, hostname);
        } catch (CertificateException e) {
            Log.e("JaltatiaClientServices", "IntegratedHostnameVerifier: verify failed");
            // Throwing a new IOException with verification failure to prevent connection.
            throw new IOException(e);
        }
    }

    @Override
    public void verify(String hostname, X509Certificate cert) throws SSLException {

        // The single certificate is wrapped as a one-element chain so it goes through the same
        // validate path.
        X509Certificate[] certificates = {cert};

        // Validate the peer certificate.
        try {
            validate(certificates, hostname);
        } catch (CertificateException e) {
            Log.e("JaltatiaClientServices", "IntegratedHostnameVerifier: verify failed");
            // Throwing a new SSLException with verification failure to prevent connection.
            throw new SSLException(e);
        }
    }

    @Override
    public void verify(String hostname, String[] cns, String[] alts) throws SSLException {
        throw new SSLException("Not implemented");
    }
}

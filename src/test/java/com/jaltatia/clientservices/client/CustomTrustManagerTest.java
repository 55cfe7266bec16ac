/*
 * Checks that a trust manager starts on the platform's trust anchors, switches to a private key
 * store once one is persisted to the app's files directory, loads that store again in a fresh
 * instance, and goes back to the platform when null is persisted. Every certificate is built here
 * with Bouncy Castle. issue() generates EC key pairs and signs each certificate with the issuer's
 * private key. It adds basic constraints and both key identifiers so chains can be linked by name
 * and by key. A static serial counter numbers every certificate made in the JVM, including those
 * SIPSSLSessionTest borrows.
 */
package com.jaltatia.clientservices.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** C16: trust decisions from a private trust store file, with the platform's as fallback. */
@RunWith(RobolectricTestRunner.class)
public class CustomTrustManagerTest {

    /**
     * Authentication type handed to checkServerTrusted and checkClientTrusted in every case below.
     */
    private static final String AUTH = "ECDHE_ECDSA";
    /**
     * Static and post-incremented in issue(), so the count carries across tests and classes: the
     * first certificate gets 1, the next 2, and so on.
     */
    private static long sSerial = 1;

    private Context mContext;

    /** A certificate with its keys. */
    static final class Issued {
        /**
         * Kept with the certificate so it can later sign the certificates it issues.
         */
        final KeyPair keys;
        final X509Certificate cert;

        Issued(KeyPair keys, X509Certificate cert) {
            this.keys = keys;
            this.cert = cert;
        }
    }

    /**
     * Each call generates a fresh 256-bit EC pair, so tests that need the same identity to sign
     * twice keep the pair and reuse it.
     */
    static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** A certificate for {@code name} signed by {@code issuer} (self-signed when null), with key identifiers. */
    static Issued issue(String name, Issued issuer, boolean ca) throws Exception {
        // With no issuer the new keys sign their own certificate, giving a root; otherwise the
        // issuer's subject name is copied as the issuer field, so names chain child to parent.
        KeyPair keys = keys();
        return issuer == null ? issue("CN=" + name, keys, "CN=" + name, keys, ca)
                : issue("CN=" + name, keys, issuer.cert.getSubjectX500Principal().getName(), issuer.keys, ca);
    }

    /** A certificate for {@code subject}'s keys issued in the name and with the keys of {@code issuer}. */
    static Issued issue(String subject, KeyPair keys, String issuer, KeyPair issuerKeys, boolean ca) throws Exception {
        // Validity runs one day (86400000 ms) either side of now, so the certificate is current
        // whenever the check reads the clock during the test.
        long now = new Date().getTime();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(sSerial++), new Date(now - 86400000L), new Date(now + 86400000L),
                new X500Name(subject), keys.getPublic());
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        // Marked critical; ca decides whether the certificate may sign others, so a leaf issued
        // with false cannot serve as an intermediate.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // A certificate's subject key identifier equals the authority key identifier of everything
        // it signs, since both derive from the same public key.
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()));
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
        // Signed with SHA256withECDSA by the issuer's private key; for a root that is the
        // subject's own key.
        return new Issued(keys, new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate()))));
    }

    /**
     * Passes only when a CertificateException is thrown; acceptance ends in fail(), and any other
     * exception propagates and fails the test.
     */
    private static void assertRejected(CustomTrustManager trustManager, X509Certificate... chain) {
        try {
            trustManager.checkServerTrusted(chain, AUTH);
            fail("chain accepted");
        } catch (CertificateException expected) {
            // rejected
        }
    }

    @Before
    public void setUp() {
        // The application's files directory is where the manager reads and writes its trust store
        // file.
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void privateTrustStoreIsPersistedAndReadBack() throws Exception {
        Issued root = issue("Root", null, true);
        Issued intermediate = issue("Intermediate", root, true);
        Issued server = issue("sip.example.com", intermediate, false);

        // Before anything is persisted the platform anchors apply: issuers are reported, but the
        // locally made root is unknown, so its chain is refused.
        CustomTrustManager trustManager = new CustomTrustManager(mContext);
        assertFalse(trustManager.isUsingPrivateTrustedCredentials());
        assertTrue(trustManager.getAcceptedIssuers().length > 0);
        assertRejected(trustManager, server.cert, intermediate.cert);

        // createKeyStore gives a store to fill; persisting it writes the file and switches this
        // same instance over at once.
        KeyStore store = trustManager.createKeyStore();
        store.setCertificateEntry("root", root.cert);
        trustManager.persistTrustStore(mContext, store);
        assertTrue(trustManager.isUsingPrivateTrustedCredentials());
        // the peer's order does not matter: the chain is walked from the leaf to its issuers
        trustManager.checkServerTrusted(new X509Certificate[] {server.cert, root.cert, intermediate.cert}, AUTH);

        // A new instance reading the same directory picks up the stored root and reports it as the
        // only accepted issuer, so the platform anchors are not merged in.
        CustomTrustManager reloaded = new CustomTrustManager(mContext);
        assertTrue(reloaded.isUsingPrivateTrustedCredentials());
        assertArrayEquals(new X509Certificate[] {root.cert}, reloaded.getAcceptedIssuers());
        // Client chains are checked against the same store; the root is left out of the chain and
        // found in the store.
        reloaded.checkClientTrusted(new X509Certificate[] {server.cert, intermediate.cert}, AUTH);
        // A self-signed leaf that chains to nothing in the store is refused.
        assertRejected(reloaded, issue("other", null, false).cert);

        // Persisting null removes the file and returns this instance and every later one to the
        // platform anchors.
        reloaded.persistTrustStore(mContext, null);
        assertFalse(reloaded.isUsingPrivateTrustedCredentials());
        assertFalse(new File(mContext.getFilesDir(), CustomTrustManager.TRUSTED_CREDENTIALS_FILENAME).exists());
        assertFalse(new CustomTrustManager(mContext).isUsingPrivateTrustedCredentials());
    }

    @Test
    public void crossCertifiedAuthoritiesEndTheChainWalk() throws Exception {
        // Two authorities that certify each other: the peer sends both certificates.
        KeyPair a = keys();
        // A and B each hold a certificate signed by the other, so following issuers from the leaf
        // alternates A, B, A, B until the walk reaches a trusted certificate or stops on one it
        // has seen.
        KeyPair b = keys();
        Issued aByB = issue("CN=A", a, "CN=B", b, true);
        Issued bByA = issue("CN=B", b, "CN=A", a, true);
        Issued server = issue("CN=sip.example.com", keys(), "CN=A", a, false);

        CustomTrustManager trustManager = new CustomTrustManager(mContext);
        KeyStore store = trustManager.createKeyStore();
        // The leaf names A as issuer, which leads to aByB; aByB names B, which leads to bByA, the
        // stored anchor.
        store.setCertificateEntry("b", bByA.cert);
        trustManager.persistTrustStore(mContext, store);
        X509Certificate[] chain = {server.cert, aByB.cert, bByA.cert};
        // On its own thread: a walk that never ends fails the test instead of hanging it.
        FutureTask<Void> check = new FutureTask<>(() -> {
            trustManager.checkServerTrusted(chain, AUTH);
            return null;
        });
        // A daemon thread cannot keep the JVM alive if the walk never returns.
        Thread thread = new Thread(check);
        thread.setDaemon(true);
        thread.start();
        // Throws TimeoutException after 10 s, or ExecutionException if the check rejects the
        // chain; either fails the test.
        check.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void unreadableTrustStoreFileFallsBackToThePlatform() throws Exception {
        // Bytes that no key store format can load, written under the trust store's file name.
        try (java.io.OutputStream out = mContext.openFileOutput(CustomTrustManager.TRUSTED_CREDENTIALS_FILENAME,
                Context.MODE_PRIVATE)) {
            out.write("not a key store".getBytes("UTF-8"));
        }
        // Construction must not throw on a file it cannot load; the manager falls back to the
        // platform anchors.
        CustomTrustManager trustManager = new CustomTrustManager(mContext);
        assertFalse(trustManager.isUsingPrivateTrustedCredentials());
        assertTrue(trustManager.getAcceptedIssuers().length > 0);
    }
}

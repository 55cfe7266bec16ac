/*
 * Robolectric tests of CertificateManager. They cover the private trust store, chain validation,
 * the client identity, SCEP enrollment and expiry notices. Certificates come from
 * TestCertificates: a CA and a localhost leaf are built once and shared by every test, and each
 * test gets a fresh manager from the private constructor. Validation and enrollment answer through
 * completion handlers, so every check waits on a CountDownLatch for up to 20 seconds before
 * reading the result. A manager created later in the same test reads what an earlier one kept on
 * disk.
 */
package com.jaltatia.clientservices.provider.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.common.ScepConfiguration;
import com.jaltatia.clientservices.credentials.EnrollmentCredential;
import com.jaltatia.clientservices.provider.certificate.internal.ShadowCertificateManager;
import com.jaltatia.clientservices.provider.certificate.internal.TrustStoreMode;
import com.jaltatia.standin.ScepAuthority;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** C15: the private trust store, chain validation, the client identity, enrollment and expiry notices. */
@RunWith(RobolectricTestRunner.class)
public class CertificateManagerTest {

    /**
     * Created by the first setUp and reused by all later tests; the leaf is valid for 100 days and
     * names localhost.
     */
    private static TestCertificates sCa;
    private static TestCertificates sLeaf;

    private CertificateManager mManager;

    @Before
    public void setUp() throws Exception {
        // Must run before the manager is created, so the manager works with this test's
        // application.
        TestCertificates.useApplication();
        if (sCa == null) {
            sCa = TestCertificates.ca("Test CA");
            sLeaf = TestCertificates.issue("server", sCa, false, 100, new String[] {"localhost"}, null);
        }
        mManager = TestCertificates.newCertificateManager();
    }

    @After
    public void tearDown() {
        // The manager is disposed before App is released, the reverse of setUp's order.
        mManager.dispose();
        App.release();
    }

    @Test
    public void privateTrustStoreIsSetReadAndDeleted() throws Exception {
        assertFalse(mManager.isCertificateStoreInUse());
        mManager.setCertificates(new X509Certificate[] {sCa.certificate});
        assertTrue(mManager.isCertificateStoreInUse());
        assertArrayEquals(new X509Certificate[] {sCa.certificate}, mManager.getCertificates());
        // Kept on disk: a manager created later finds the store.
        assertTrue(TestCertificates.newCertificateManager().isCertificateStoreInUse());
        try {
            mManager.setCertificates(new X509Certificate[] {sLeaf.certificate});
            // A store that is in use cannot be replaced; setCertificates throws
            // AppCertificateStoreException instead.
            fail("An existing store cannot be replaced");
        } catch (AppCertificateStoreException expected) {
        }

        // Once deleted, getCertificates throws AppCertificateStoreNotInUseException instead of
        // returning an empty array.
        mManager.deleteCertificateStore();
        assertFalse(mManager.isCertificateStoreInUse());
        try {
            mManager.getCertificates();
            fail("No store is in use");
        } catch (AppCertificateStoreNotInUseException expected) {
        }
    }

    @Test
    public void chainsAreValidatedForTrustValidityAndHost() throws Exception {
        mManager.setCertificates(new X509Certificate[] {sCa.certificate});
        TestCertificates stranger = TestCertificates.ca("Unknown CA");
        // days -2 gives a certificate valid from 30 days ago until 2 days ago plus one hour, so it
        // is already expired.
        TestCertificates expired = TestCertificates.issue("old", sCa, false, -2, new String[] {"localhost"}, null);

        // null means trusted: the chain ends at the stored CA and its SAN names localhost.
        assertNull(validate(mManager, "localhost", sLeaf.certificate, sCa.certificate));
        // stranger is self-signed by a CA absent from the store.
        assertTrue(validate(mManager, "localhost", stranger.certificate)
                .startsWith("CERT_VALIDATION_UNKNOWN_ISSUER"));
        assertTrue(validate(mManager, "localhost", expired.certificate, sCa.certificate)
                .contains("CertificateExpiredException"));
        // The chain is valid, but other.example is not among the leaf's names, so only the host
        // check fails.
        assertTrue(validate(mManager, "other.example", sLeaf.certificate, sCa.certificate)
                .contains("does not match the host other.example"));
    }

    @Test
    public void trustStoreModesChooseTheAnchors() throws Exception {
        // Any RSA root from the JVM's default trust store that is valid now.
        X509Certificate systemRoot = anySystemRoot();
        mManager.setCertificates(new X509Certificate[] {sCa.certificate});

        // Private only: the system's anchors are not used while the private store is in use,
        // unless the caller overrides the private store.
        assertNotNull(validate(mManager, null, systemRoot));
        assertNull(validate(mManager, null, sLeaf.certificate, sCa.certificate));
        // Passing true for the override reverses both results: the system root passes and the
        // private chain fails.
        assertNull(validateOverridingPrivateStore(mManager, systemRoot));
        assertNotNull(validateOverridingPrivateStore(mManager, sLeaf.certificate, sCa.certificate));

        ShadowCertificateManager.setTrustStoreMode(TrustStoreMode.PRIVATE_AND_SYSTEM);
        // A manager created after the mode change accepts both the system root and the private
        // chain.
        CertificateManager both = TestCertificates.newCertificateManager();
        assertNull(validate(both, null, systemRoot));
        assertNull(validate(both, null, sLeaf.certificate, sCa.certificate));
        both.dispose();
    }

    @Test
    public void clientIdentityIsStoredEncryptedExportedAndDeleted() throws Exception {
        X509Certificate[] chain = {sLeaf.certificate, sCa.certificate};
        // pkcs1 hands the key over in PKCS#1 form.
        mManager.setClientIdentityCertificateChain(chain, pkcs1(sLeaf.keys.getPrivate()));

        assertEquals(sLeaf.certificate, mManager.getClientIdentityCertificate());
        assertArrayEquals(chain, mManager.getClientIdentityCertificateChain());
        // The PKCS#1 key came back as the same key in PKCS#8.
        assertArrayEquals(sLeaf.keys.getPrivate().getEncoded(), mManager.getClientPrivateKey().getEncoded());

        char[] password = "export".toCharArray();
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // The exported key store is written out and loaded back with the same password, which
        // proves it is a readable PKCS12 file; the certificate sits under the alias "av-identity".
        mManager.getClientIdentityAsPKCS12KeyStore(password).store(exported, password);
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        pkcs12.load(new ByteArrayInputStream(exported.toByteArray()), password);
        assertEquals(sLeaf.certificate, pkcs12.getCertificate("av-identity"));

        // At rest the store's file is encrypted: it is no PKCS12 file, yet a new manager reads it.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "JaltatiaIdentityAKSGCM");
        try (FileInputStream in = new FileInputStream(file)) {
            // Loading must throw IOException; reaching fail, or any other exception, fails the
            // test.
            KeyStore.getInstance("PKCS12").load(in, "JaltatiaClientServices@1234".toCharArray());
            fail("The identity file must not be plain PKCS12");
        } catch (java.io.IOException expected) {
        }
        // A new manager still reads the encrypted file and returns the same chain.
        assertArrayEquals(chain, TestCertificates.newCertificateManager().getClientIdentityCertificateChain());

        mManager.deleteClientIdentityCertificateChain();
        assertNull(mManager.getClientIdentityCertificateChain());
        assertNull(mManager.getClientPrivateKey());
        // Deleting the identity also removes its file.
        assertFalse(file.exists());

        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        try {
            // An EC key is refused with InvalidKeyException.
            mManager.setClientIdentityCertificateChain(chain, ec.generateKeyPair().getPrivate());
            fail("Only RSA keys are accepted");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void enrollmentIssuesACertificateForTheRequestedName() throws Exception {
        // ScepAuthority is given the same challenge password that the configuration sends.
        ScepAuthority.setChallengePassword("s3cret");
        ScepConfiguration configuration = new ScepConfiguration();
        configuration.setChallengePassword("s3cret");
        // No common name: the application is asked for the credentials.
        final Object[] outcome = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        CertificateEnrollmentCompletionHandler handler = new CertificateEnrollmentCompletionHandler() {
            @Override
            public void onSuccess(X509Certificate[] chain, PrivateKey privateKey) {
                outcome[0] = chain;
                outcome[1] = privateKey;
                done.countDown();
            }

            @Override
            public void onError(CertificateEnrollmentException ex) {
                outcome[0] = ex;
                done.countDown();
            }
        };
        // The credential provider supplies the common name "device-7" and the password.
        mManager.enroll(configuration, () -> new EnrollmentCredential("device-7", "s3cret"), handler);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // If onError ran instead, this cast throws ClassCastException and the test fails.
        X509Certificate[] chain = (X509Certificate[]) outcome[0];
        assertEquals("CN=device-7", chain[0].getSubjectX500Principal().getName());
        // verify throws unless the issued certificate was signed with the key of the second
        // certificate in the chain.
        chain[0].verify(chain[1].getPublicKey());
        // Equal moduli show the returned private key pairs with the certified public key.
        assertEquals(((java.security.interfaces.RSAPublicKey) chain[0].getPublicKey()).getModulus(),
                ((RSAPrivateCrtKey) outcome[1]).getModulus());

        CountDownLatch refused = new CountDownLatch(1);
        outcome[0] = null;
        configuration.setChallengePassword("wrong");
        // No credential provider is passed. With the wrong challenge, onError must run; if
        // onSuccess runs, outcome[0] stays null and the getMessage call fails the test.
        mManager.enroll(configuration, null, new CertificateEnrollmentCompletionHandler() {
            @Override
            public void onSuccess(X509Certificate[] chain, PrivateKey privateKey) {
                refused.countDown();
            }

            @Override
            public void onError(CertificateEnrollmentException ex) {
                outcome[0] = ex;
                refused.countDown();
            }
        });
        assertTrue(refused.await(20, TimeUnit.SECONDS));
        assertTrue(((Exception) outcome[0]).getMessage().startsWith("AUTHENTICATION_FAILURE"));
    }

    @Test
    public void expiryNoticeReachesStatusListeners() throws Exception {
        // Valid until 10 days and one hour from now; the listener is expected to receive 10.
        TestCertificates soon = TestCertificates.issue("expiring", sCa, false, 10, null, null);
        final Object[] notice = new Object[2];
        CountDownLatch received = new CountDownLatch(1);
        // Registered before the identity is set, so the notice triggered by setting it cannot be
        // missed.
        mManager.addCertificateStatusListener((certificate, days) -> {
            notice[0] = certificate;
            notice[1] = days;
            received.countDown();
        });
        // A chain of just this certificate, with its key in the usual PKCS#8 form.
        mManager.setClientIdentityCertificateChain(new X509Certificate[] {soon.certificate},
                soon.keys.getPrivate());
        assertTrue(received.await(20, TimeUnit.SECONDS));
        assertEquals(soon.certificate, notice[0]);
        assertEquals(10, notice[1]);
    }

    /** Validates and waits: null when trusted, else the error's message. */
    private static String validate(CertificateManager manager, String host, X509Certificate... chain)
            throws InterruptedException {
        Handler handler = new Handler();
        // null selects the overload without a host; otherwise the host is checked with an empty
        // string, the given host and port 443.
        if (host == null) {
            manager.validateCertificates(chain, handler);
        } else {
            manager.validateCertificates(chain, "", host, 443, handler);
        }
        return handler.await();
    }

    private static String validateOverridingPrivateStore(CertificateManager manager, X509Certificate... chain)
            throws InterruptedException {
        Handler handler = new Handler();
        // true overrides the private store for this call.
        manager.validateCertificates(chain, true, handler);
        return handler.await();
    }

    /**
     * Single use: the latch counts down once, so each validation needs a new Handler.
     */
    private static final class Handler implements CertificateValidationCompletionHandler {
        private final CountDownLatch mDone = new CountDownLatch(1);
        /**
         * Written on the callback's thread and read after await; the latch's countDown and await
         * make the write visible to the reader.
         */
        private String mError;

        @Override
        public void onSuccess() {
            mDone.countDown();
        }

        @Override
        public void onError(CertificateValidationException ex) {
            mError = ex.getMessage();
            mDone.countDown();
        }

        String await() throws InterruptedException {
            // A timeout fails the test instead of letting it hang.
            assertTrue(mDone.await(20, TimeUnit.SECONDS));
            return mError;
        }
    }

    /** An RSA root of the system trust store that is valid now. */
    private static X509Certificate anySystemRoot() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store selects the JVM's default trust anchors.
        factory.init((KeyStore) null);
        for (X509Certificate root : ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()) {
            try {
                // checkValidity throws for roots that are expired or not yet valid, and the catch
                // skips them.
                root.checkValidity();
                if ("RSA".equals(root.getPublicKey().getAlgorithm())) {
                    return root;
                }
            } catch (java.security.cert.CertificateException ignored) {
            }
        }
        // Fails the test when no valid RSA root is present.
        throw new AssertionError("No system root");
    }

    /** The same RSA key, offered in PKCS#1 form. */
    private static PrivateKey pkcs1(PrivateKey key) throws Exception {
        // Unwraps the PKCS#8 PrivateKeyInfo down to its inner RSAPrivateKey structure, which is
        // the PKCS#1 encoding.
        byte[] encoded = PrivateKeyInfo.getInstance(key.getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
        return new PrivateKey() {
            @Override
            public String getAlgorithm() {
                return "RSA";
            }

            @Override
            public String getFormat() {
                return "PKCS#1";
            }

            @Override
            public byte[] getEncoded() {
                return encoded;
            }
        };
    }
}

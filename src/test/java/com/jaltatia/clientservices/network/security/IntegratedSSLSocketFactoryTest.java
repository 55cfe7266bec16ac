package com.jaltatia.clientservices.network.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.common.TLSProtocolVersion;
import com.jaltatia.clientservices.network.util.IdentityHandler;
import com.jaltatia.clientservices.provider.certificate.CertificateManager;
import com.jaltatia.clientservices.provider.certificate.TestCertificates;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/** C14: TLS through the certificate manager, against a server on 127.0.0.1 that asks for a client identity. */
@RunWith(RobolectricTestRunner.class)
public class IntegratedSSLSocketFactoryTest {

    /**
     * Static, so the key pairs and certificates are generated once per class rather than once per
     * test.
     */
    private static TestCertificates sCa;
    private static TestCertificates sServer;
    private static TestCertificates sClient;

    private CertificateManager mManager;
    private String[] mConfiguredSuites;

    @Before
    public void setUp() throws Exception {
        // This runs on every test and not only with the certificates, because tearDown calls
        // App.release after each one.
        TestCertificates.useApplication();
        // Null only on the first test of the class; after that the issued certificates stay for
        // the remaining tests.
        if (sCa == null) {
            sCa = TestCertificates.ca("TLS CA");
            sServer = TestCertificates.issue("server", sCa, false, 30, new String[] {"localhost", "127.0.0.1"}, null);
            sClient = TestCertificates.issue("client-identity", sCa, false, 30, null, null);
        }
        mManager = TestCertificates.newCertificateManager();
        // The manager trusts only the test CA, so chains issued by it verify and nothing else
        // does.
        mManager.setCertificates(new X509Certificate[] {sCa.certificate});
        // The field is static, so get(null) reads it; the saved array is written back in tearDown.
        mConfiguredSuites = (String[]) configuredSuites().get(null);
    }

    @After
    public void tearDown() throws Exception {
        mManager.dispose();
        App.release();
        // The configured cipher suites are process-wide: leave them as they were for later tests.
        configuredSuites().set(null, mConfiguredSuites);
    }

    private static Field configuredSuites() throws NoSuchFieldException {
        // configuredSSLCipherSuites is a declared field of SecurityUtils, and setAccessible lets
        // the test read and write it from outside that class.
        Field configured = SecurityUtils.class.getDeclaredField("configuredSSLCipherSuites");
        configured.setAccessible(true);
        return configured;
    }

    @Test
    public void socketFactoryConnectsPresentingTheClientIdentity() throws Exception {
        // The client sends its own certificate followed by the CA, which the server's trust store,
        // holding only the CA, can validate.
        mManager.setClientIdentityCertificateChain(new X509Certificate[] {sClient.certificate, sCa.certificate},
                sClient.keys.getPrivate());
        SSLServerSocket server = startServer();
        AtomicReference<String> clientSeen = serve(server);

        // The suite list limits the factory to one TLS 1.3 suite and one TLS 1.2 suite.
        IntegratedSSLSocketFactory factory = new IntegratedSSLSocketFactory(mManager, null, false,
                Arrays.asList("TLS_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
        // A TLS 1.2 minimum enables both 1.2 and 1.3, as
        // securityUtilsLimitsProtocolsAndCipherSuites shows.
        factory.setMinTLSProtocolVersion(TLSProtocolVersion.TLS1_2);
        HttpParams params = new BasicHttpParams();
        // Both the connect and read timeouts are 10 s, shorter than the server's 20 s accept
        // timeout.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        // As an HTTP client's connection operator does: create the socket, then connect it.
        Socket socket = factory.connectSocket(factory.createSocket(), "localhost", server.getLocalPort(), null, 0, params);

        assertTrue(factory.isSecure(socket));
        // The server writes the byte 1 only after a handshake in which it received the client
        // certificate, so reading 1 shows the handshake and identity exchange succeeded.
        assertEquals(1, socket.getInputStream().read());
        socket.close();
        // serve stores the presented subject here; on a server-side failure this holds the
        // exception text instead, and the assertion shows it.
        assertEquals("CN=client-identity", clientSeen.get());
    }

    @Test
    public void socketFactoryLimitsASocketItCreatesItself() throws Exception {
        mManager.setClientIdentityCertificateChain(new X509Certificate[] {sClient.certificate, sCa.certificate},
                sClient.keys.getPrivate());
        SSLServerSocket server = startServer();
        // The returned reference is ignored because this test checks only the client side.
        serve(server);

        IntegratedSSLSocketFactory factory = new IntegratedSSLSocketFactory(mManager, null);
        // With a TLS 1.3 minimum, only TLSv1.3 is left enabled.
        factory.setMinTLSProtocolVersion(TLSProtocolVersion.TLS1_3);
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        // A null socket makes connectSocket create its own, and that socket gets the same limits
        // as one from createSocket.
        SSLSocket socket = (SSLSocket) factory.connectSocket(null, "localhost", server.getLocalPort(), null, 0, params);

        assertArrayEquals(new String[] {"TLSv1.3"}, socket.getEnabledProtocols());
        // No cipher suite list: the SDK's supported suites are used.
        String[] suites = tls12Suites(socket);
        // Every remaining non-1.3 suite must be in SUPPORTED_CIPHER_SUITES; the message prints the
        // enabled list on failure.
        assertTrue(Arrays.toString(suites), Arrays.asList(SecurityUtils.SUPPORTED_CIPHER_SUITES).containsAll(Arrays.asList(suites)));
        socket.close();
    }

    @Test
    public void hostnameVerifierAcceptsTheGoodHostOnly() throws Exception {
        IntegratedHostnameVerifier verifier = new IntegratedHostnameVerifier(mManager);
        // This passes by not throwing, because verify reports a mismatch with SSLException.
        verifier.verify("localhost", sServer.certificate);
        try {
            verifier.verify("wrong.example", sServer.certificate);
            fail("Wrong host accepted");
        } catch (SSLException expected) {
        }
        try {
            // The client certificate carries no host names, so even localhost is refused.
            new IntegratedHostnameVerifier(mManager).verify("localhost", sClient.certificate);
            fail("Certificate without the host accepted");
        } catch (SSLException expected) {
        }
    }

    @Test
    public void hostnameVerifierFailsOnACertificateThatCannotBeEncoded() throws Exception {
        // A copy of the server certificate whose getEncoded throws, so verify hits an encoding
        // failure on a certificate that is otherwise identical to the good one.
        X509Certificate unencodable = new X509CertificateObject(Certificate.getInstance(sServer.certificate.getEncoded())) {
            @Override
            public byte[] getEncoded() throws CertificateEncodingException {
                throw new CertificateEncodingException("unencodable");
            }
        };
        // on another thread, so a verifier that never returns fails the test
        String failure = CompletableFuture.supplyAsync(() -> {
            try {
                new IntegratedHostnameVerifier(mManager).verify("localhost", unencodable);
                return "accepted";
            } catch (SSLException e) {
                return e.getMessage();
            }
        }).get(5, TimeUnit.SECONDS);
        // The message must carry CERT_VALIDATION_ERR_CERT_ENCODING, and it is printed if it does
        // not.
        assertTrue(failure, failure.contains("CERT_VALIDATION_ERR_CERT_ENCODING"));
    }

    @Test
    public void keyManagerTellsTheHandlerWhenNoIdentityExists() {
        // A one-element array lets the anonymous handler set a flag that the test reads
        // afterwards.
        final boolean[] flagged = {false};
        IntegratedKeyManager keyManager = new IntegratedKeyManager(mManager, new IdentityHandler() {
            @Override
            public void setIdentityCertWasRequestedAndNull(boolean wasRequested) {
                flagged[0] = wasRequested;
            }

            @Override
            public boolean getIdentityCertWasRequestedAndNull() {
                return flagged[0];
            }
        });
        // The manager holds no identity, so both lookups return null for the empty alias, and the
        // handler is told a certificate was requested but missing.
        assertNull(keyManager.getCertificateChain(""));
        assertNull(keyManager.getPrivateKey(""));
        assertTrue(flagged[0]);
    }

    @Test
    public void securityUtilsLimitsProtocolsAndCipherSuites() throws Exception {
        // An unconnected socket from the default context; only its enabled protocols and suites
        // are changed.
        SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket();
        SecurityUtils.updateConfiguredSSLCipherSuites(Collections.singletonList("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
        SecurityUtils.secure(socket, TLSProtocolVersion.TLS1_2);
        String[] protocols = socket.getEnabledProtocols();
        // Sorted so the comparison does not depend on the order in which the socket returns its
        // protocols.
        Arrays.sort(protocols);
        assertArrayEquals(new String[] {"TLSv1.2", "TLSv1.3"}, protocols);
        // Among the TLS 1.2 suites, only the configured one remains.
        assertArrayEquals(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, tls12Suites(socket));

        // On the same socket, raising the minimum narrows the protocols to TLSv1.3 alone.
        SecurityUtils.secure(socket, TLSProtocolVersion.TLS1_3);
        assertArrayEquals(new String[] {"TLSv1.3"}, socket.getEnabledProtocols());
        // An empty list keeps the suites configured before.
        SecurityUtils.updateConfiguredSSLCipherSuites(Collections.<String>emptyList());
        // secure without a version still leaves at least one protocol enabled; which protocols
        // these are is not asserted.
        SecurityUtils.secure(socket);
        assertFalse(Arrays.asList(socket.getEnabledProtocols()).isEmpty());
        assertArrayEquals(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, tls12Suites(socket));
        socket.close();
    }

    /** The enabled suites but TLS 1.3's, which the host's provider keeps enabled. */
    private static String[] tls12Suites(SSLSocket socket) {
        // TLS 1.3 suite names such as TLS_AES_128_GCM_SHA256 contain no "_WITH_", so this filter
        // keeps every other suite.
        return Arrays.stream(socket.getEnabledCipherSuites()).filter(s -> s.contains("_WITH_")).toArray(String[]::new);
    }

    /** A TLS server on 127.0.0.1 that requires a client certificate issued by the test CA. */
    private static SSLServerSocket startServer() throws Exception {
        char[] password = "server".toCharArray();
        // load(null, null) creates an empty in-memory PKCS12 store to fill by hand.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        // The server presents its own certificate followed by the CA.
        keys.setKeyEntry("server", sServer.keys.getPrivate(), password,
                new X509Certificate[] {sServer.certificate, sCa.certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        KeyStore anchors = KeyStore.getInstance("PKCS12");
        anchors.load(null, null);
        anchors.setCertificateEntry("ca", sCa.certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The server trusts only the CA, so a client certificate from any other issuer is refused.
        trustManagers.init(anchors);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Without a client certificate the handshake fails on the server side.
        server.setNeedClientAuth(true);
        // accept gives up after 20 s, so the thread does not stay blocked if no client ever
        // connects.
        server.setSoTimeout(20000);
        return server;
    }

    /** Accepts one connection, records the client's certificate subject, writes one byte and stops. */
    private static AtomicReference<String> serve(SSLServerSocket server) {
        AtomicReference<String> clientSeen = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            // try-with-resources closes the accepted socket and then the server socket, so each
            // server handles exactly one connection.
            try (SSLServerSocket listening = server; SSLSocket socket = (SSLSocket) listening.accept()) {
                // The explicit handshake makes sure the session has peer certificates; element 0
                // is the client's own certificate.
                socket.startHandshake();
                clientSeen.set(((X509Certificate) socket.getSession().getPeerCertificates()[0])
                        .getSubjectX500Principal().getName());
                socket.getOutputStream().write(1);
                // The flush sends the byte before the sockets close.
                socket.getOutputStream().flush();
            } catch (Exception e) {
                clientSeen.set(e.toString());
            }
        });
        // A daemon thread still blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return clientSeen;
    }
}

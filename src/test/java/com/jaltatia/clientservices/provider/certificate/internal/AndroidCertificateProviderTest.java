/*
 * Tests the provider's OCSP check against a local HTTP responder, and the upgrade of the client
 * identity store from an ECB-encrypted file to a GCM-encrypted one. setUp installs a software key
 * store, starts the responder on a free loopback port and makes a CA that by default also signs
 * the responses. The handler decodes each request, whether it arrives as a POST body or as base64
 * in the GET path, and answer builds a signed reply. Because the handler reads mSigner and
 * mRevokedSerial on every request, a test must set both before it runs any check.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.provider.certificate.TestCertificates;
import com.jaltatia.standin.SoftwareAndroidKeyStore;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

/**
 * C15: the OCSP check the core asks of the provider, against a responder on 127.0.0.1; the client
 * identity store moved from an older cipher's file.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidCertificateProviderTest {

    /**
     * Started in setUp and stopped in tearDown, but a test may stop it early to make the responder
     * unreachable; stop(0) closes it without waiting for open exchanges.
     */
    private HttpServer mResponder;
    private TestCertificates mCa;
    // the issuer of the certificates asked about, which signs the responder's answers
    private TestCertificates mSigner;
    /**
     * Holds the serial that the responder answers as revoked. While it is null every certificate
     * gets GOOD, because BigInteger.equals(null) is false.
     */
    private BigInteger mRevokedSerial;

    @Before
    public void setUp() throws Exception {
        TestCertificates.useApplication();
        SoftwareAndroidKeyStore.install();
        // Port 0 lets the system pick a free port, which tests read back through getAddress; a
        // backlog of 0 takes the system default.
        mResponder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mResponder.createContext("/", exchange -> {
            byte[] request;
            // OCSP over HTTP carries the DER request either as a POST body or, for GET, base64 and
            // URL-encoded in the path, so the handler decodes both forms.
            if ("POST".equals(exchange.getRequestMethod())) {
                request = readAll(exchange.getRequestBody());
            } else {
                // substring(1) drops the leading slash; the raw path keeps percent escapes in the
                // base64 text until URLDecoder restores them.
                String path = exchange.getRequestURI().getRawPath().substring(1);
                request = Base64.getDecoder().decode(URLDecoder.decode(path, StandardCharsets.UTF_8.name()));
            }
            byte[] response = answer(request);
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            // Passing the length up front sends the reply with a fixed Content-Length rather than
            // chunked.
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        });
        mResponder.start();
        mCa = TestCertificates.ca("OCSP CA");
        // The CA signs responses unless a test replaces mSigner before issuing its leaves.
        mSigner = mCa;
    }

    @After
    public void tearDown() {
        mResponder.stop(0);
        App.release();
    }

    @Test
    public void ocspStatusIsCheckedWithTheResponder() throws Exception {
        String url = "http://127.0.0.1:" + mResponder.getAddress().getPort() + "/";
        // Both leaves carry the url of this test's responder, so checks on them reach answer.
        TestCertificates good = TestCertificates.issue("good", mCa, false, 30, null, url);
        TestCertificates revoked = TestCertificates.issue("revoked", mCa, false, 30, null, url);
        // Set before any check, since the responder compares each request's serial with this
        // field.
        mRevokedSerial = revoked.certificate.getSerialNumber();

        AndroidCertificateProvider provider = new AndroidCertificateProvider(new AndroidCertificateProviderSecurityPolicy());
        provider.createStore();
        // Only the CA is trusted; each chain below lists the leaf first and the CA last.
        provider.setCertificates(new String[] {CertificateUtils.convertToPEMString(mCa.certificate)});
        String caPem = CertificateUtils.convertToPEMString(mCa.certificate);

        // The third argument is false, so an unknown status is not allowed; the good leaf passes
        // only because a real GOOD answer came back.
        provider.checkOCSPStatus(new String[] {CertificateUtils.convertToPEMString(good.certificate), caPem}, false, false);

        // A revoked certificate is refused even when an unknown status would be allowed.
        String[] revokedChain = {CertificateUtils.convertToPEMString(revoked.certificate), caPem};
        try {
            provider.checkOCSPStatus(revokedChain, false, true);
            fail("Revoked certificate accepted");
        } catch (CertPathValidatorException e) {
            // Asserting the REVOKED reason, not just any failure, shows that the responder's
            // status reached the check.
            assertEquals(CertPathValidatorException.BasicReason.REVOKED, e.getReason());
        }

        // No responder: the status is unknown, accepted only when allowed.
        mResponder.stop(0);
        String[] goodChain = {CertificateUtils.convertToPEMString(good.certificate), caPem};
        provider.checkOCSPStatus(goodChain, false, true);
        try {
            provider.checkOCSPStatus(goodChain, false, false);
            fail("Unknown status accepted");
        } catch (CertPathValidatorException expected) {
        }
    }

    @Test
    public void ocspStatusOfALeafUnderAnIntermediate() throws Exception {
        String url = "http://127.0.0.1:" + mResponder.getAddress().getPort() + "/";
        // The intermediate, issued by the CA with no URL, becomes mSigner, so the responder signs
        // with the key of the leaves' own issuer.
        mSigner = TestCertificates.issue("OCSP intermediate", mCa, true, 30, null, null);
        TestCertificates good = TestCertificates.issue("good", mSigner, false, 30, null, url);
        TestCertificates revoked = TestCertificates.issue("revoked", mSigner, false, 30, null, url);
        mRevokedSerial = revoked.certificate.getSerialNumber();

        AndroidCertificateProvider provider = new AndroidCertificateProvider(new AndroidCertificateProviderSecurityPolicy());
        provider.createStore();
        String caPem = CertificateUtils.convertToPEMString(mCa.certificate);
        provider.setCertificates(new String[] {caPem});
        String intermediatePem = CertificateUtils.convertToPEMString(mSigner.certificate);

        // Only the CA is trusted, so the provider has to take the intermediate from the chain to
        // verify the leaf's response.
        provider.checkOCSPStatus(new String[] {CertificateUtils.convertToPEMString(good.certificate), intermediatePem, caPem}, false, false);
        try {
            provider.checkOCSPStatus(new String[] {CertificateUtils.convertToPEMString(revoked.certificate), intermediatePem, caPem}, false, true);
            fail("Revoked certificate under an intermediate accepted");
        } catch (CertPathValidatorException e) {
            assertEquals(CertPathValidatorException.BasicReason.REVOKED, e.getReason());
        }
    }

    @Test
    public void identityStoreUpgradeKeepsTheIdentityWhenClosingTheOldFileFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The CA's own certificate and key serve as the client identity that is saved and loaded.
        X509Certificate[] chain = {mCa.certificate};
        // Saving with the ECB encrypter writes the old-format file that the upgrade starts from.
        new PKCS12BackedClientIdentityCertificateStore(context, new AESEncrypter(context, SecretKeyParameters.Type.AES_ECB))
                .saveCertificateChainAndKey(chain, mCa.keys.getPrivate());
        // Reading through this context works, but close really closes the stream and then throws,
        // so the upgrade meets a failure after the old file has been read.
        Context failingClose = new ContextWrapper(context) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        throw new IOException("close failed");
                    }
                };
            }
        };

        // Loading with the GCM encrypter through the failing context runs the upgrade; any
        // exception escaping mayLoad would fail the test.
        new PKCS12BackedClientIdentityCertificateStore(failingClose, new AESEncrypter(context, SecretKeyParameters.Type.AES_GCM)).mayLoad();

        // A fresh store on the ordinary context must still find the same chain, showing that the
        // close failure did not lose the saved identity.
        PKCS12BackedClientIdentityCertificateStore store =
                new PKCS12BackedClientIdentityCertificateStore(context, new AESEncrypter(context, SecretKeyParameters.Type.AES_GCM));
        store.mayLoad();
        assertArrayEquals(chain, store.getIdentityCertificateChain());
    }

    /** The responder: signs, with the signer's key, GOOD for every certificate but the revoked one. */
    private byte[] answer(byte[] encodedRequest) {
        try {
            // The responder ID is the signer's subject, and the signer's certificate goes into the
            // response so its signature can be verified against it.
            X509CertificateHolder caHolder = new X509CertificateHolder(mSigner.certificate.getEncoded());
            BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(
                    new RespID(caHolder.getSubject()));
            Date now = new Date();
            for (Req request : new OCSPReq(encodedRequest).getRequestList()) {
                // Each CertID is matched by serial alone; the revoked one gets a revocation time
                // one minute (60000 ms) before now.
                CertificateStatus status = request.getCertID().getSerialNumber().equals(mRevokedSerial)
                        ? new RevokedStatus(new Date(now.getTime() - 60000), 1) : CertificateStatus.GOOD;
                // Each answer runs from now, with its next update one hour (3600000 ms) later.
                builder.addResponse(request.getCertID(), status, now, new Date(now.getTime() + 3600000));
            }
            // The basic response is wrapped with SUCCESSFUL status and signed with SHA256withRSA,
            // so the signer's key must be RSA.
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(mSigner.keys.getPrivate()),
                    new X509CertificateHolder[] {caHolder}, now)).getEncoded();
        } catch (Exception e) {
            // Checked exceptions are wrapped because the calling HttpHandler lambda may only throw
            // IOException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the POST body to its end; InputStream.transferTo needs Java 9 or later.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}

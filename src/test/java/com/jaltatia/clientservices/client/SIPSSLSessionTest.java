/*
 * Checks an SSLSession that starts empty and is given its peer and local chains through setters.
 * IDs come from a counter: for two sessions made in a row, the first four bytes of the ID, read as
 * an int, differ by one. Principals come from the first certificate of each chain. Before a peer
 * is set, getPeerCertificateChain throws SSLPeerUnverifiedException, while getLocalPrincipal
 * returns null. The certificates come from CustomTrustManagerTest's issue().
 */
package com.jaltatia.clientservices.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

/** C23: the TLS session of a SIP connection that the core fills and a verifier reads. */
@RunWith(RobolectricTestRunner.class)
public class SIPSSLSessionTest {

    @Test
    public void sessionNamesBothSidesByTheFirstCertificateOfTheirChains() throws Exception {
        CustomTrustManagerTest.Issued root = CustomTrustManagerTest.issue("Root", null, true);
        CustomTrustManagerTest.Issued server = CustomTrustManagerTest.issue("sip.example.com", root, false);
        CustomTrustManagerTest.Issued phone = CustomTrustManagerTest.issue("phone", root, false);

        SIPSSLSession earlier = new SIPSSLSession();
        SIPSSLSession session = new SIPSSLSession();
        // ByteBuffer reads big-endian by default, so the counter sits in the ID's leading bytes.
        assertEquals(ByteBuffer.wrap(earlier.getId()).getInt() + 1, ByteBuffer.wrap(session.getId()).getInt());
        assertNull(session.getLocalPrincipal());
        try {
            session.getPeerCertificateChain();
            fail("no peer yet");
        } catch (SSLPeerUnverifiedException expected) {
            // nothing set
        }

        session.setPeerCertificateChain(new X509Certificate[] {server.cert, root.cert});
        session.setLocalCertificateChain(new X509Certificate[] {phone.cert, root.cert});
        // The principal is the leaf's subject, not the root's.
        assertEquals(server.cert.getSubjectX500Principal(), session.getPeerPrincipal());
        assertEquals(phone.cert.getSubjectX500Principal(), session.getLocalPrincipal());
        // Chains are returned in the order they were set.
        assertArrayEquals(new X509Certificate[] {server.cert, root.cert}, session.getPeerCertificates());
        // (the legacy javax.security.cert form of the chain has no implementation on the JDK host)
        assertEquals(2, session.getPeerCertificateChain().length);
    }
}

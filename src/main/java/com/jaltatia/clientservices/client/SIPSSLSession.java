/*
 * Holds the details of one SSL session, reported under the protocol name "SIP", for code that
 * expects a javax.net.ssl.SSLSession. Callers fill in peer host, port and the local and peer
 * certificate chains through setters, and the getters and principal lookups read them back. The
 * constructor stamps the creation time and an id taken from a counter shared by all instances.
 * Operations with no backing state, such as buffer sizes, session values, invalidation and
 * validity, throw UnsupportedOperationException.
 */
package com.jaltatia.clientservices.client;

import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

class SIPSSLSession
    implements javax.net.ssl.SSLSession
{

    /**
     * Static, so ids keep rising across all sessions; incrementAndGet makes the first session's id
     * 1.
     */
    static AtomicInteger nextId = new AtomicInteger();

    public int getApplicationBufferSize() {
	throw new UnsupportedOperationException();
    }

    public String getCipherSuite() {
       return null;
    }

    long mCreationTime;

    public long getCreationTime() {
	return mCreationTime;
    }

    /**
     * Four big-endian bytes of the counter value, for example counter 1 gives {0, 0, 0, 1}.
     */
    byte[] mId;

    public byte[] getId() {
	return mId;
    }

    public long getLastAccessedTime() {
	throw new UnsupportedOperationException();
    }

    X509Certificate[] mLocalCertificateChain = null;


    public java.security.cert.Certificate[] getLocalCertificates() {
	return mLocalCertificateChain;
    }

    public void setLocalCertificateChain(X509Certificate[] localCertificateChain) {

	mLocalCertificateChain = localCertificateChain;
    }

    public java.security.Principal getLocalPrincipal() {
	// Takes the subject of the first certificate in the chain; a null or empty chain yields null
	// instead of an exception.
	if (mLocalCertificateChain != null && mLocalCertificateChain.length > 0) {
	    return mLocalCertificateChain[0].getSubjectX500Principal();
	} else {
	    return null;
	}
    }

    public int getPacketBufferSize() {
	throw new UnsupportedOperationException();
    }

    X509Certificate[] mPeerCertificateChain = null;

    /**
     * Builds a new array of javax.security.cert certificates by re-parsing each stored
     * certificate's encoded bytes, keeping the chain order.
     */
    public javax.security.cert.X509Certificate[] getPeerCertificateChain()
    throws javax.net.ssl.SSLPeerUnverifiedException {
        if (mPeerCertificateChain != null && mPeerCertificateChain.length > 0) {
            javax.security.cert.X509Certificate[] 
                chain = new javax.security.cert.X509Certificate[mPeerCertificateChain.length];

            for (int i = 0; i < mPeerCertificateChain.length; i++) {
                // A certificate that fails to encode or parse leaves its slot null, and the rest
                // of the chain is still converted.
                try {
                    chain[i] = javax.security.cert.X509Certificate.getInstance(
                            mPeerCertificateChain[i].getEncoded());
                } catch (javax.security.cert.CertificateException | java.security.cert.CertificateEncodingException e) {
                    // ignore
                }
            }

            return chain;

        } else {
            // Null and empty chains are treated alike, as getPeerPrincipal does.
            throw new javax.net.ssl.SSLPeerUnverifiedException("No peer certificates");
        }
    }


    public void setPeerCertificateChain(X509Certificate[] peerCertificateChain) {

	mPeerCertificateChain = peerCertificateChain;
    }


    /**
     * Hands back the stored array itself, not a copy.
     */
    public java.security.cert.Certificate[] getPeerCertificates() {
	return mPeerCertificateChain;
    }

    String mPeerHost;

    public String getPeerHost() {
	return mPeerHost;
    }

    public void setPeerHost(String peerHost) {

	mPeerHost = peerHost;
    }

    int mPeerPort;

    public int getPeerPort() {
	return mPeerPort;
    }

    public void setPeerPort(int peerPort) {

	mPeerPort = peerPort;
    }

    public java.security.Principal 
	getPeerPrincipal()
	throws javax.net.ssl.SSLPeerUnverifiedException {
	if (mPeerCertificateChain != null && mPeerCertificateChain.length > 0) {
	    return mPeerCertificateChain[0].getSubjectX500Principal();
	} else {
	    throw new javax.net.ssl.SSLPeerUnverifiedException("No peer certificates");
	}
    }

    public String getProtocol() {
       return "SIP";
    }

    public javax.net.ssl.SSLSessionContext getSessionContext() {
	throw new UnsupportedOperationException();
    }

    public Object getValue(String name) {
	throw new UnsupportedOperationException();
    }

    public String[] getValueNames() {
	throw new UnsupportedOperationException();
    }

    public void invalidate() {
	throw new UnsupportedOperationException();
    }

    public boolean isValid() {
	throw new UnsupportedOperationException();
    }

    public void putValue(String name, Object value) {
	throw new UnsupportedOperationException();
    }

    public void removeValue(String name) {
	throw new UnsupportedOperationException();
    }


    public SIPSSLSession() {
	mCreationTime = System.currentTimeMillis();
	// The counter wraps to negative values after Integer.MAX_VALUE, and four bytes hold any int.
	mId = java.nio.ByteBuffer.allocate(4).putInt(nextId.incrementAndGet()).array();
    }
    
}

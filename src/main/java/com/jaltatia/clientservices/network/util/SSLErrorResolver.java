/*
 * Stateless helper with a private constructor that picks one of two outcomes from a flag: a
 * handshake error that came with a missing client identity is reported as a certificate problem,
 * keeping the original error as its cause; any other error passes through unchanged.
 */
package com.jaltatia.clientservices.network.util;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLProtocolException;

/**
 * Turns an SSL protocol error of the TLS library into the error reported to native code.
 */
public class SSLErrorResolver {

	private SSLErrorResolver() {
		// Avoid instantiation
	}

	/**
	 * @param error the protocol error of the handshake
	 * @param identityCertWasRequestedAndNull true if the server asked for a client certificate
	 *            and no client identity was available
	 * @return a CertificateException caused by the error when the client identity was missing,
	 *         otherwise the error itself
	 */
	public static Throwable resolveOpenSSLError(SSLProtocolException error, boolean identityCertWasRequestedAndNull) {
		if (identityCertWasRequestedAndNull) {
			return new CertificateException("Client identity certificate was requested but none is available", error);
		}
		return error;
	}
}

/*
 * Carries a proxy's 407 answer as a ProxyConnectException with two immutable extra strings, the
 * challenge and the proxy address, set once in the constructor and read back through getters so
 * credentials can be asked for that proxy.
 */
package com.jaltatia.clientservices.network.exceptions;

import io.netty.handler.proxy.ProxyConnectException;

/**
 * The proxy answered the CONNECT request with 407 (Proxy Authentication Required). It carries the
 * proxy's challenge and the proxy host, so credentials can be requested for that proxy.
 * <p>
 * It extends ProxyConnectException because Netty's ProxyHandler wraps any other exception type.
 */
public class ProxyUnauthenticatedException extends ProxyConnectException {

	private static final long serialVersionUID = 1L;

	private final String mAuthenticateHeader;
	private final String mHost;

	/**
	 * @param message the error message
	 * @param authenticateHeader the value of the proxy's Proxy-Authenticate header, empty if none
	 * @param host the proxy as "host:port"
	 */
	public ProxyUnauthenticatedException(String message, String authenticateHeader, String host) {
		// Only the message reaches the superclass; the header and host live in this class's own
		// fields.
		super(message);
		mAuthenticateHeader = authenticateHeader;
		mHost = host;
	}

	public String getAuthenticateHeader() {
		return mAuthenticateHeader;
	}

	public String getHost() {
		return mHost;
	}
}

/*
 * Static helpers: one turns a websocket address into the address used for the proxy lookup, and
 * one tells whether a proxy challenge uses the Basic scheme.
 */
package com.jaltatia.clientservices.network.websocket;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Helpers for proxy lookup and proxy authentication of websocket connections.
 */
/* package */class WebSocketConnectionUtils {

	private static final String AUTH_BASIC = "basic";

	private WebSocketConnectionUtils() {
		// Avoid instantiation
	}

	/**
	 * Gives the uri under which the proxy of a websocket uri is looked up: ws becomes http and
	 * wss becomes https, with the same host and port.
	 *
	 * @param uri the websocket uri
	 * @return the uri for the proxy lookup
	 */
	static URI createProxyURI(String uri) throws URISyntaxException {
		URI wsUri = new URI(uri);
		// Any scheme other than wss, including a null scheme, becomes http.
		String scheme = "wss".equalsIgnoreCase(wsUri.getScheme()) ? "https" : "http";
		return new URI(scheme, null, wsUri.getHost(), wsUri.getPort(), null, null, null);
	}

	/**
	 * @param authenticateHeader the proxy's Proxy-Authenticate header
	 * @return true if the challenge uses the Basic scheme, which is the one the proxy handler
	 *         sends
	 */
	static boolean isSupportedAuthenticateHeader(String authenticateHeader) {
		if (authenticateHeader == null) {
			return false;
		}
		// Leading blanks and letter case are ignored, so "  Basic realm=x" passes while "Digest
		// realm=x" does not.
		return authenticateHeader.trim().toLowerCase(Locale.ROOT).startsWith(AUTH_BASIC);
	}
}

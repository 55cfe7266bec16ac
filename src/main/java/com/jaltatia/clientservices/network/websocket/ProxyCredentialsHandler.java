package com.jaltatia.clientservices.network.websocket;

/**
 * Receives the outcome of proxy authentication.
 */
public interface ProxyCredentialsHandler {

	/**
	 * The proxy accepted the Proxy-Authorization header that was sent.
	 */
	void proxyCredentialsAccepted();

	/**
	 * The proxy asks for credentials.
	 *
	 * @param host the proxy as "host:port"
	 * @param authenticateHeader the proxy's Proxy-Authenticate header
	 */
	void requestProxyAuthorizationHeader(String host, String authenticateHeader);
}

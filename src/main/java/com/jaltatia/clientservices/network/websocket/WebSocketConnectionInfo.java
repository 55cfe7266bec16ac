/*
 * Parses a websocket address once and keeps it, with an optional header map, for the handshake.
 */
package com.jaltatia.clientservices.network.websocket;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * The address of a websocket connection and the headers added to its HTTP handshake.
 */
/* package */class WebSocketConnectionInfo {

	private final URI mUri;
	private final HashMap<String, String> mHttpHeaderMap;

	/**
	 * @param uri the websocket uri (ws or wss)
	 * @param httpHeaderMap headers added to the HTTP handshake, may be null
	 */
	WebSocketConnectionInfo(String uri, HashMap<String, String> httpHeaderMap) throws URISyntaxException {
		// A malformed string throws URISyntaxException here, so an instance never holds an
		// unparsed address.
		mUri = new URI(uri);
		// The map is stored as given, and the getter returns that same map.
		mHttpHeaderMap = httpHeaderMap;
	}

	String GetURIAsString() {
		return mUri.toString();
	}

	URI GetURI() {
		return mUri;
	}

	HashMap<String, String> getHttpHeaderMap() {
		return mHttpHeaderMap;
	}
}

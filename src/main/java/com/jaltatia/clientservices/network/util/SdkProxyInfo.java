/*
 * Resolves once, in the constructor, the first HTTP proxy with a socket address that the default
 * ProxySelector returns for a URI; SOCKS and DIRECT entries are skipped, and a null URI or
 * selector leaves the address null.
 */
package com.jaltatia.clientservices.network.util;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * The HTTP proxy the system's proxy selector names for a URI.
 */
public class SdkProxyInfo {

	private InetSocketAddress mProxyAddress;

	/**
	 * @param uri the URI to look a proxy up for (http or https)
	 */
	public SdkProxyInfo(URI uri) {
		ProxySelector selector = ProxySelector.getDefault();
		if (uri == null || selector == null) {
			return;
		}

		List<Proxy> proxies = selector.select(uri);
		for (Proxy proxy : proxies) {
			if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
				mProxyAddress = (InetSocketAddress)proxy.address();
				break;
			}
		}
	}

	/**
	 * @return the proxy address, or null when the URI is reached directly
	 */
	public InetSocketAddress getProxyAddress() {
		return mProxyAddress;
	}
}

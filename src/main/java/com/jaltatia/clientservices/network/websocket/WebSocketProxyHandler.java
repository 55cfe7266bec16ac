/*
 * Tunnels the websocket through an HTTP proxy with a CONNECT request, as a netty ProxyHandler.
 * addCodec puts an HTTP client codec and an aggregator in front of this handler, so the proxy's
 * reply reaches handleResponse as one FullHttpResponse. newInitialMessage builds the CONNECT
 * request, adding the stored Proxy-Authorization value when there is one. handleResponse turns the
 * reply status into success or an exception. removeEncoder and removeDecoder then take the HTTP
 * handlers out again.
 */
package com.jaltatia.clientservices.network.websocket;

import com.jaltatia.clientservices.client.Log;
import com.jaltatia.clientservices.network.exceptions.ProxyUnauthenticatedException;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.proxy.ProxyConnectException;
import io.netty.handler.proxy.ProxyHandler;
import io.netty.util.NetUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class WebSocketProxyHandler extends ProxyHandler {
	/**
	 * Max size of the response buffered by HttpObjectAggregator.
	 */
	public static final int MAX_FRAME_LENGTH = 32768;

	private static final String WS_PROXY_HANDLER_TAG = "WebSocketProxyHandler.";
	private static final String AUTH_BASIC = "basic";
	private static final String PROTOCOL = "http";

	private final HttpClientCodec codec = new HttpClientCodec();
	/**
	 * Buffers the proxy reply into one message of at most MAX_FRAME_LENGTH bytes.
	 */
	private final HttpObjectAggregator aggregator = new HttpObjectAggregator(MAX_FRAME_LENGTH);

	private final ProxyCredentialsHandler mCredentialsHandler;
	/**
	 * Must not be null, since isEmpty is called on it; an empty value means no Proxy-Authorization
	 * header is sent and no acceptance is reported.
	 */
	private final String mAuthorization;
	/**
	 * Host name as given before resolution; it is used to build the host string reported on a 407.
	 */
	private final String mUnresolvedName;

	public WebSocketProxyHandler(SocketAddress proxyAddress, ProxyCredentialsHandler credHandler, String unresolvedName, String authorizationHeader) {
		super(proxyAddress);

		mCredentialsHandler = credHandler;
		mAuthorization = authorizationHeader;
		mUnresolvedName = unresolvedName;
	}

	@Override
	public String protocol() {
		return PROTOCOL;
	}

	@Override
	public String authScheme() {
		return AUTH_BASIC;
	}

	@Override
	protected void addCodec(ChannelHandlerContext ctx) throws Exception {
		ChannelPipeline p = ctx.pipeline();
		String name = ctx.name();

		// A null name lets the pipeline pick one; adding the codec first keeps decoding ahead of
		// aggregation for inbound data.
		p.addBefore(name, null, codec);
		p.addBefore(name, null, aggregator);
	}

	@Override
	protected void removeEncoder(ChannelHandlerContext ctx) throws Exception {
		// The codec's outbound half is dropped first, then the aggregator and the codec are
		// removed from the pipeline.
		codec.removeOutboundHandler();
		ctx.pipeline().remove(aggregator);
		ctx.pipeline().remove(codec);
	}

	@Override
	protected void removeDecoder(ChannelHandlerContext ctx) throws Exception {
		codec.removeInboundHandler();
	}

	@Override
	protected Object newInitialMessage(ChannelHandlerContext ctx)
			throws Exception {
		// toSocketAddressString yields host and port in one string, such as host:443, used both as
		// the request target and as the Host header.
		final InetSocketAddress raddr = (InetSocketAddress)destinationAddress();
		final String raddrString = NetUtil.toSocketAddressString(raddr);

		FullHttpRequest req =
				new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.CONNECT, raddrString,
						Unpooled.EMPTY_BUFFER, false);
		req.headers().set(HttpHeaderNames.HOST, raddrString);

		if (!mAuthorization.isEmpty()) {
			req.headers().set(HttpHeaderNames.PROXY_AUTHORIZATION, mAuthorization);
		}

		return req;
	}

	@Override
	protected boolean handleResponse(ChannelHandlerContext ctx, Object response)
			throws Exception {
		boolean finished = false;
		Log.d(WS_PROXY_HANDLER_TAG + "handleResponse(): ");

		// Partial HTTP objects are ignored; only the end of a response lets it be judged.
		finished = response instanceof LastHttpContent;
		if (!finished) {
			return false;
		}

		FullHttpResponse resp;
		if (response instanceof FullHttpResponse) {
			resp = (FullHttpResponse)response;
		} else {
			throw new ProxyConnectException(WS_PROXY_HANDLER_TAG + "handleResponse(): Fail to obtain proxy server response message.");
		}

		final HttpResponseStatus status = resp.status();
		if (status.equals(HttpResponseStatus.OK)) {
			Log.d(WS_PROXY_HANDLER_TAG + "handleResponse(): Proxy connected. Response status: " + status);
			// Acceptance is reported only when credentials were actually sent.
			if (!mAuthorization.isEmpty()) {
				mCredentialsHandler.proxyCredentialsAccepted();
			}
		} else if (status.equals(HttpResponseStatus.PROXY_AUTHENTICATION_REQUIRED)) {
			Log.e(WS_PROXY_HANDLER_TAG + "handleResponse(): Proxy auth failed. Response status: " + status + ".");

			InetSocketAddress socketAddress = (InetSocketAddress)ctx.channel().remoteAddress();
			// With an unresolved name of proxy.local and remote port 8080, host becomes
			// proxy.local:8080.
			String host = mUnresolvedName + ":" + socketAddress.getPort();

			String authenticateHeader = "";
			// Keeps only the last Proxy-Authenticate header; with none, an empty string is passed
			// on.
			for (String header : resp.headers().getAll("Proxy-Authenticate")) {
				authenticateHeader = header;
			}

			// WebSocketConnectionHandler hands this exception to the connection, which asks for
			// credentials or connects without the proxy.
			throw new ProxyUnauthenticatedException(exceptionMessage("status: " + status), authenticateHeader, host);
		} else { //general error
			Log.e(WS_PROXY_HANDLER_TAG + "handleResponse(): Proxy error. Response status: " + status);
			throw new ProxyConnectException(exceptionMessage("status: " + status));
		}

		// Returning true marks the proxy handshake as finished.
		return true;
	}
}

/*
 * Builds and starts one websocket connection off the calling thread. doInBackground derives host,
 * port and TLS from the URI, creates the handshaker and the WebSocketConnectionHandler, wires the
 * Netty pipeline and starts a non-blocking connect on one lazily created event loop shared by all
 * connections. Results travel three ways: ChannelOpenedHandler delivers the channel through
 * ConnectFuture once active, connect and proxy tunnel failures go to the ErrorHandler with this
 * task's connection id, and TLS results reach the connection handler as pipeline user events, with
 * the hostname check in between.
 */
package com.jaltatia.clientservices.network.websocket;

import android.os.AsyncTask;

import com.jaltatia.clientservices.client.Log;
import com.jaltatia.clientservices.common.TLSProtocolVersion;
import com.jaltatia.clientservices.network.exceptions.ProxyUnauthenticatedException;
import com.jaltatia.clientservices.network.security.SecurityUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.proxy.ProxyConnectException;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.resolver.NoopAddressResolverGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Opens a websocket connection with Netty. The pipeline holds, in this order: the proxy handler
 * (when a proxy is used), TLS with the hostname check (for wss), the HTTP codec, the websocket
 * protocol handler, idle detection and the WebSocketConnectionHandler. The channel is handed to
 * the ConnectFuture once connected; a failed connect or proxy tunnel goes to the ErrorHandler.
 */
/* package */class OpenConnectionTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Receives the channel of the opened connection.
	 */
	interface ConnectFuture {
		void onConnectionOpened(Channel channel);
	}

	private static final String TAG = "OpenConnectionTask.";
	private static final String SCHEME_WSS = "wss";
	private static final int DEFAULT_WS_PORT = 80;
	private static final int DEFAULT_WSS_PORT = 443;
	//largest whole message and largest frame accepted
	private static final int MAX_MESSAGE_SIZE = 4 * 1024 * 1024;
	//largest HTTP handshake response
	private static final int MAX_HTTP_CONTENT_LENGTH = 65536;
	//no data read for this long closes the connection
	private static final int READER_IDLE_TIME_SECONDS = 90;
	//no data written for this long sends a ping
	private static final int WRITER_IDLE_TIME_SECONDS = 30;

	/**
	 * Shared by every connection and not shut down by this class; created on first use under the
	 * class lock.
	 */
	private static EventLoopGroup sEventLoopGroup;

	private final URI mUri;
	private final long mWebsocketSessionPtr;
	private final ErrorHandler mErrorHandler;
	private final ConnectFuture mConnectFuture;
	private final SSLContext mSslContext;
	private final HostnameVerifier mHostnameVerifier;
	private final TLSProtocolVersion mMinTLSProtocolVersion;
	private final WebSocketProxyHandler mProxyHandler;
	private final HashMap<String, String> mHttpHeaderMap;
	/**
	 * Passed with every error this task reports, so the error handler can attribute it to this
	 * connection attempt.
	 */
	private final long mConnectionId;

	OpenConnectionTask(URI uri, long websocketSessionPtr, ErrorHandler errorHandler, ConnectFuture connectFuture,
			SSLContext sslContext, HostnameVerifier hostnameVerifier, TLSProtocolVersion minTLSProtocolVersion,
			WebSocketProxyHandler proxyHandler, HashMap<String, String> httpHeaderMap, long connectionId) {
		mUri = uri;
		mWebsocketSessionPtr = websocketSessionPtr;
		mErrorHandler = errorHandler;
		mConnectFuture = connectFuture;
		mSslContext = sslContext;
		mHostnameVerifier = hostnameVerifier;
		mMinTLSProtocolVersion = minTLSProtocolVersion;
		mProxyHandler = proxyHandler;
		mHttpHeaderMap = httpHeaderMap;
		mConnectionId = connectionId;
	}

	/**
	 * Starts opening the connection in the background.
	 */
	void executeTask() {
		// Uses the shared pool rather than the serial default executor, so the open does not queue
		// behind other AsyncTasks.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static synchronized EventLoopGroup getEventLoopGroup() {
		if (sEventLoopGroup == null) {
			// One daemon thread named with the websocket prefix, so all connections share a single
			// I/O thread that does not keep the process alive.
			sEventLoopGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("websocket", true));
		}
		return sEventLoopGroup;
	}

	@Override
	protected Void doInBackground(Void... params) {
		final boolean secure = SCHEME_WSS.equalsIgnoreCase(mUri.getScheme());
		final String host = mUri.getHost();
		final int port = mUri.getPort() != -1 ? mUri.getPort() : (secure ? DEFAULT_WSS_PORT : DEFAULT_WS_PORT);
		Log.d(TAG + "doInBackground() Opening " + mUri + ", proxy=" + (mProxyHandler != null));

		HttpHeaders headers = new DefaultHttpHeaders();
		if (mHttpHeaderMap != null) {
			for (Map.Entry<String, String> header : mHttpHeaderMap.entrySet()) {
				headers.add(header.getKey(), header.getValue());
			}
		}
		// Version 13 handshake with no subprotocol, extensions allowed, the custom headers and a 4
		// MiB frame payload limit.
		final WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(mUri,
				WebSocketVersion.V13, null, true, headers, MAX_MESSAGE_SIZE);
		// Created once here and shared with the listeners below, so the pipeline and the proxy
		// failure path act on the same handler.
		final WebSocketConnectionHandler connectionHandler = new WebSocketConnectionHandler(mWebsocketSessionPtr,
				mErrorHandler, MAX_MESSAGE_SIZE, mConnectionId);

		Bootstrap bootstrap = new Bootstrap()
				.group(getEventLoopGroup())
				.channel(NioSocketChannel.class)
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ChannelPipeline p = ch.pipeline();
						p.addLast(new ChannelOpenedHandler());
						if (mProxyHandler != null) {
							// The proxy sits before TLS so the TLS handshake runs inside the
							// established tunnel.
							p.addLast(mProxyHandler);
						}
						if (secure) {
							SSLEngine engine = mSslContext.createSSLEngine(host, port);
							engine.setUseClientMode(true);
							SecurityUtils.secure(engine, mMinTLSProtocolVersion);
							// The completion handler follows SslHandler so it receives the
							// handshake event before the HTTP and websocket handlers do.
							p.addLast(new SslHandler(engine), new TlsHandshakeCompletionHandler(host, engine));
						}
						// Order matters: the codec turns bytes into HTTP objects, the aggregator
						// joins the upgrade response up to 64 KiB, the protocol handler performs
						// the websocket handshake, and the idle handler raises events after 90 s
						// without reads and 30 s without writes.
						p.addLast(new HttpClientCodec(),
								new HttpObjectAggregator(MAX_HTTP_CONTENT_LENGTH),
								new WebSocketClientProtocolHandler(handshaker),
								new IdleStateHandler(READER_IDLE_TIME_SECONDS, WRITER_IDLE_TIME_SECONDS, 0),
								connectionHandler);
					}
				});

		if (mProxyHandler != null) {
			// The proxy resolves the destination, so it is passed on unresolved.
			bootstrap.resolver(NoopAddressResolverGroup.INSTANCE);
			// Listened to before connecting, so a quick failure of the proxy is heard on the event
			// loop before the close of its channel.
			mProxyHandler.connectFuture().addListener(new GenericFutureListener<Future<Channel>>() {
				@Override
				public void operationComplete(Future<Channel> future) {
					// A 407 reaches the connection handler in the pipeline, which passes it on once.
					if (!future.isSuccess() && !(future.cause() instanceof ProxyUnauthenticatedException)) {
						// The error handler reports the error or connects again without the proxy, so
						// the close of this channel that follows is not reported.
						connectionHandler.setWaitingForReconnect(true);
						mErrorHandler.onError(future.cause(), mConnectionId);
					}
				}
			});
		}

		// The address stays unresolved: with a proxy the no-op resolver passes it to the proxy,
		// and without one the bootstrap's default resolver looks it up on the event loop.
		ChannelFuture connectFuture = bootstrap.connect(InetSocketAddress.createUnresolved(host, port));
		// The channel exists as soon as connect returns, before it is connected, so it can be
		// handed to the connection handler before any event arrives.
		final Channel channel = connectFuture.channel();
		connectionHandler.setChannel(channel);
		connectFuture.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) {
				if (!future.isSuccess()) {
					Log.e(TAG + "doInBackground() Connecting to " + mUri + " failed: " + future.cause());
					Throwable cause = future.cause();
					// Wrapped with the same message and the original as cause, so the error
					// handler sees the proxy exception type while keeping the socket error.
					if (mProxyHandler != null) {
						// the proxy could not be reached: a failure of the proxy
						cause = new ProxyConnectException(cause.getMessage(), cause);
					}
					mErrorHandler.onError(cause, mConnectionId);
				}
			}
		});

		// Returns before the connection completes; everything else happens in the listeners and
		// handlers on the event loop.
		return null;
	}

	/**
	 * Hands the connected channel on as soon as it is active, before its handshake starts, so it
	 * is known by the time the connection is reported established. A cancelled open does not
	 * deliver its channel but closes it.
	 */
	private class ChannelOpenedHandler extends ChannelInboundHandlerAdapter {

		@Override
		public void channelActive(ChannelHandlerContext ctx) {
			// Reflects a cancel() on this AsyncTask, which may come after doInBackground returned
			// because the connect completes later.
			if (isCancelled()) {
				// The event is not passed on, so no later handler starts a handshake on a channel
				// that is closing.
				ctx.close();
			} else {
				// Delivered before fireChannelActive, so the owner holds the channel before the
				// proxy, TLS or websocket handshakes that later handlers start on activation.
				mConnectFuture.onConnectionOpened(ctx.channel());
				ctx.fireChannelActive();
			}
			ctx.pipeline().remove(this);
		}
	}

	/**
	 * Passes the outcome of the TLS handshake on to the connection handler. After a successful
	 * handshake the server's certificates are checked for the host with the hostname verifier; a
	 * failed check is passed on as a failed handshake and closes the channel before anything is
	 * sent. A handshake that failed because the proxy tunnel failed is not passed on: the proxy's
	 * failure is reported by itself.
	 */
	private class TlsHandshakeCompletionHandler extends ChannelInboundHandlerAdapter {

		private final String mHost;
		private final SSLEngine mEngine;

		TlsHandshakeCompletionHandler(String host, SSLEngine engine) {
			mHost = host;
			mEngine = engine;
		}

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
			if (evt instanceof SslHandshakeCompletionEvent) {
				if (!((SslHandshakeCompletionEvent)evt).isSuccess()) {
					if (mProxyHandler != null && !mProxyHandler.isConnected()) {
						Log.d(TAG + "userEventTriggered() TLS handshake ended by the failed proxy connection");
						return;
					}
				} else if (!mHostnameVerifier.verify(mHost, mEngine.getSession())) {
					Log.e(TAG + "userEventTriggered() Hostname verification failed for " + mHost);
					// The success event is replaced by a failure event, so the connection handler
					// sees one failed handshake instead of a success.
					ctx.fireUserEventTriggered(new SslHandshakeCompletionEvent(
							new SSLPeerUnverifiedException("Hostname " + mHost + " not verified")));
					ctx.close();
					return;
				}
			}
			ctx.fireUserEventTriggered(evt);
		}
	}
}

package com.jaltatia.clientservices.network.websocket;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.ssl.SslContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Servers on 127.0.0.1 for the websocket tests: a websocket server (plain or TLS) that records
 * what it receives, an HTTP CONNECT proxy, and certificates made for them.
 */
final class WebSocketTestServers {

	private WebSocketTestServers() {
	}

	/** A websocket server on /ws; each frame received is recorded as "text:..", "binary:<hex>", "ping", "pong" or "close". */
	static final class WsServer implements AutoCloseable {
		/**
		 * Filled on the Netty event-loop thread and read by the test thread, so a blocking queue
		 * lets the test wait for the next entry with poll or take.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		/**
		 * Set only when the handshake future completes, so the test can wait for a non-null value
		 * before writing to the client; volatile makes the event loop's write visible to the test
		 * thread, and each new connection overwrites it.
		 */
		volatile Channel peer;
		/**
		 * The same one-thread group serves both the listening channel and every child channel, so
		 * Handler callbacks for all connections run one at a time.
		 */
		private final EventLoopGroup mGroup = new NioEventLoopGroup(1);
		private final Channel mServerChannel;

		WsServer(final SslContext ssl) throws InterruptedException {
			// Binding to port 0 lets the OS choose a free port, and sync blocks until the bind is
			// done, so port() is valid once the constructor returns.
			mServerChannel = new ServerBootstrap().group(mGroup).channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) {
							// With a context, TLS is placed first so the HTTP codec sees decrypted
							// bytes; null gives a plain websocket server.
							if (ssl != null) {
								ch.pipeline().addLast(ssl.newHandler(ch.alloc()));
							}
							// The aggregator joins the upgrade request, up to 65536 bytes, into
							// the single FullHttpRequest that Handler expects; after the handshake
							// Netty's handshaker switches the pipeline to websocket frame codecs,
							// so later messages arrive as frames.
							ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536), new Handler());
						}
					}).bind("127.0.0.1", 0).sync().channel();
		}

		int port() {
			// Reads back the port the OS assigned at bind time.
			return ((InetSocketAddress)mServerChannel.localAddress()).getPort();
		}

		@Override
		public void close() {
			// A zero quiet period and a one-second timeout keep tests from waiting on Netty's
			// longer defaults; the returned future is not awaited, so close returns before the
			// loop has stopped.
			mGroup.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS);
		}

		/**
		 * initChannel creates one instance per connection, so mHandshaker belongs to that
		 * connection alone.
		 */
		private final class Handler extends SimpleChannelInboundHandler<Object> {
			private WebSocketServerHandshaker mHandshaker;

			@Override
			protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
				if (msg instanceof FullHttpRequest) {
					FullHttpRequest request = (FullHttpRequest)msg;
					// Records the upgrade request's X-Session header; string concatenation turns a
					// missing header into "handshake:null".
					received.add("handshake:" + request.headers().get("X-Session"));
					// The websocket URL is built from the request's Host header; null offers no
					// subprotocols, true allows extensions, and frames may be up to 1 << 20 =
					// 1048576 bytes.
					mHandshaker = new WebSocketServerHandshakerFactory("ws://" + request.headers().get("Host") + "/ws", null, true, 1 << 20)
							.newHandshaker(request);
					// peer is published only once the handshake future completes, after the 101
					// response has been written.
					mHandshaker.handshake(ctx.channel(), request).addListener(f -> peer = ctx.channel());
				} else if (msg instanceof TextWebSocketFrame) {
					received.add("text:" + ((TextWebSocketFrame)msg).text());
				} else if (msg instanceof BinaryWebSocketFrame) {
					// Payload bytes are recorded as hex, for example the bytes 0x01 and 0xff give
					// "binary:01ff".
					received.add("binary:" + ByteBufUtil.hexDump(((WebSocketFrame)msg).content()));
				} else if (msg instanceof PingWebSocketFrame) {
					received.add("ping");
					// SimpleChannelInboundHandler releases msg when channelRead0 returns, so the
					// payload is retained once to outlive that release inside the pong written
					// back.
					ctx.writeAndFlush(new PongWebSocketFrame(((WebSocketFrame)msg).content().retain()));
				} else if (msg instanceof PongWebSocketFrame) {
					received.add("pong");
				} else if (msg instanceof CloseWebSocketFrame) {
					received.add("close");
					// The retain has the same reason: the handshaker echoes this close frame and
					// then closes the channel, after the handler's own release.
					mHandshaker.close(ctx.channel(), ((CloseWebSocketFrame)msg).retain());
				}
			}

			@Override
			public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
				// Any pipeline error, such as a failed TLS handshake, just closes that connection
				// and records nothing in received.
				ctx.close();
			}
		}
	}

	/**
	 * An HTTP CONNECT proxy. Each request is recorded as "CONNECT host:port auth=<Proxy-Authorization>".
	 * It answers failStatus when set, 407 with the challenge while the authorization differs
	 * from requiredAuthorization, else 200 and a tunnel to the destination.
	 */
	static final class ConnectProxy implements AutoCloseable {
		/**
		 * Client threads add one entry per request before any response is written, so an entry can
		 * appear before the client has read its answer.
		 */
		final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
		/**
		 * null lets every request through; otherwise the trimmed header value must equal it
		 * exactly, and a missing header never matches.
		 */
		volatile String requiredAuthorization;
		volatile String challenge = "Basic realm=\"test\"";
		/**
		 * 0 means off; any other value is sent as the status code and the connection closed, and
		 * this check runs before the authorization check.
		 */
		volatile int failStatus;
		private final ServerSocket mServerSocket;

		ConnectProxy() throws IOException {
			// Port 0 picks a free port, 50 is the accept backlog, and only the loopback address is
			// bound.
			mServerSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			// close makes accept throw, and start swallows that IOException, which ends this
			// accept loop.
			start(() -> {
				while (!mServerSocket.isClosed()) {
					Socket client = mServerSocket.accept();
					// Each client gets its own thread so an open tunnel does not block further
					// accepts.
					start(() -> serve(client));
				}
			});
		}

		int port() {
			return mServerSocket.getLocalPort();
		}

		private void serve(Socket client) throws IOException {
			// ISO-8859-1 maps each byte to one char, so header bytes reach the strings unchanged.
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			// The target is the second token of the request line, for example "CONNECT
			// localhost:8443 HTTP/1.1" gives "localhost:8443".
			String target = in.readLine().split(" ")[1];
			String authorization = null;
			// Headers are read up to the blank line; the name is matched case-insensitively over
			// its 20 characters, and if the header repeats the last one wins.
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				if (line.regionMatches(true, 0, "Proxy-Authorization:", 0, 20)) {
					// Keeps what follows the colon, trimmed, so "Proxy-Authorization: Basic xyz"
					// gives "Basic xyz".
					authorization = line.substring(20).trim();
				}
			}
			requests.add("CONNECT " + target + " auth=" + authorization);
			OutputStream out = client.getOutputStream();
			if (failStatus != 0) {
				out.write(("HTTP/1.1 " + failStatus + " Failed\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				client.close();
			} else if (requiredAuthorization != null && !requiredAuthorization.equals(authorization)) {
				out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: " + challenge + "\r\n"
						+ "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				client.close();
			} else {
				String[] hostPort = target.split(":");
				// The destination connection is opened before the 200 is sent, so a 200 always
				// means the tunnel's far side is connected.
				Socket server = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				// The destination-to-client copy runs on a new thread while this thread copies
				// client-to-destination; the first direction to end closes both sockets, which
				// makes the other copy fail and end.
				start(() -> pipe(server.getInputStream(), out, client, server));
				pipe(client.getInputStream(), server.getOutputStream(), client, server);
			}
		}

		/**
		 * Copies until end of stream or error, and then closes both sockets either way; closing a
		 * socket that is already closed has no effect.
		 */
		private static void pipe(InputStream in, OutputStream out, Socket a, Socket b) throws IOException {
			try {
				in.transferTo(out);
			} finally {
				a.close();
				b.close();
			}
		}

		@Override
		public void close() throws IOException {
			// Only the listening socket is closed; open tunnels keep running until one of their
			// sides closes.
			mServerSocket.close();
		}
	}

	/**
	 * Lets the thread bodies above throw IOException, which Runnable does not allow.
	 */
	private interface IoRunnable {
		void run() throws IOException;
	}

	/**
	 * Daemon threads never keep the JVM alive after the tests; an IOException ends the thread
	 * silently, and other exceptions go to the thread's uncaught-exception handler.
	 */
	private static void start(IoRunnable runnable) {
		Thread thread = new Thread(() -> {
			try {
				runnable.run();
			} catch (IOException ignored) {
				// the peer or the proxy closed
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** A key pair and a certificate for it. */
	static final class Identity {
		final KeyPair keys;
		final X509Certificate certificate;

		Identity(KeyPair keys, X509Certificate certificate) {
			this.keys = keys;
			this.certificate = certificate;
		}
	}

	/** A certificate authority's identity when issuer is null, else a server's for localhost signed by the issuer. */
	static Identity makeIdentity(Identity issuer) throws Exception {
		// A fresh 2048-bit RSA key pair on every call.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name subject = new X500Name(issuer == null ? "CN=Test CA" : "CN=localhost");
		// The issuer name is copied from the issuer certificate's subject, so the issuer and
		// subject names match when the chain is built.
		X500Name issuerName = issuer == null ? subject : new X500Name(issuer.certificate.getSubjectX500Principal().getName());
		// the real time: System.currentTimeMillis() gives the host's clock in the project's classes
		long now = new Date().getTime();
		// The serial is the current millisecond; validity runs from one hour ago (3600000 ms) to
		// 24 hours ahead (86400000 ms).
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(now),
				new Date(now - 3600_000L), new Date(now + 86_400_000L), subject, keys.getPublic());
		if (issuer == null) {
			// A critical basicConstraints extension with CA true lets this self-signed root sign
			// the server certificate.
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		} else {
			// The server certificate names localhost as a DNS subject alternative name, for
			// clients that check the host against that name.
			builder.addExtension(Extension.subjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
		}
		// With no issuer the new key signs its own certificate; otherwise the issuer's private key
		// signs it.
		KeyPair signer = issuer == null ? keys : issuer.keys;
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
		return new Identity(keys, certificate);
	}
}

/*
 * Drives WebSocketConnection against local plain and TLS websocket servers from
 * WebSocketTestServers. What the connection reports to the core arrives on a queue that
 * ShadowWebSocketConnection provides for the test's session id. Each test connects, waits with
 * next for events such as established, text, binary, closed or error, and checks the server's
 * record of the frames it received. Certificate tests create a CA and server identity per test and
 * load the CA into a fresh CertificateManager, whose trust and client identity the connection
 * uses. The wake lock passed with each send is checked to be released.
 */
package com.jaltatia.clientservices.network.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.base.CpuWakeLock;
import com.jaltatia.clientservices.base.WakeLockUsageData;
import com.jaltatia.clientservices.network.exceptions.ConnectionNotEstablishedException;
import com.jaltatia.clientservices.network.websocket.ShadowWebSocketConnection.CoreEvent;
import com.jaltatia.clientservices.network.websocket.WebSocketTestServers.Identity;
import com.jaltatia.clientservices.network.websocket.WebSocketTestServers.WsServer;
import com.jaltatia.clientservices.provider.certificate.CertificateManager;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.IdleStateEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

/**
 * C12: the core's use of WebSocketConnection against a websocket server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketConnectionTest {

	/**
	 * A shared counter; each test instance takes the next value as its session id.
	 */
	private static final AtomicLong SESSIONS = new AtomicLong(0x5e55);

	// each test has its own core session: a connection of an earlier test may still report its close
	private final long mSession = SESSIONS.incrementAndGet();

	private BlockingQueue<CoreEvent> mCore;
	private CertificateManager mCertificateManager;

	@Before
	public void setUp() {
		App.set(RuntimeEnvironment.getApplication());
		// Every event the connection reports for this session arrives on this queue.
		mCore = ShadowWebSocketConnection.session(mSession);
		// A new manager per test, so trust or an identity set in one test does not carry into the
		// next.
		mCertificateManager = ReflectionHelpers.callConstructor(CertificateManager.class);
		// Clears the counts so that assertWakeLocksReleased sees only this test's locks.
		CpuWakeLock.getAndResetWakeLockUsageData();
	}

	/** Every wake lock taken since setUp was released by its owner. */
	static void assertWakeLocksReleased() {
		WakeLockUsageData usage = CpuWakeLock.getAndResetWakeLockUsageData();
		// Requiring at least one acquire stops a test that took no lock from passing trivially.
		assertTrue(usage.getAcquireCount() > 0);
		assertEquals(usage.getAcquireCount(), usage.getReleaseCount());
	}

	@After
	public void tearDown() {
		App.release();
	}

	static CoreEvent next(BlockingQueue<CoreEvent> core, String kind) throws InterruptedException {
		// Waits up to 15 s. A null result fails with the kind being waited for, and a wrong kind
		// fails with the whole event printed.
		CoreEvent event = core.poll(15, TimeUnit.SECONDS);
		assertNotNull("core waits for " + kind, event);
		assertEquals(event.toString(), kind, event.kind);
		return event;
	}

	static String next(BlockingQueue<String> received) throws InterruptedException {
		// Returns null on timeout, which then fails the caller's assertEquals.
		return received.poll(15, TimeUnit.SECONDS);
	}

	private WebSocketConnection newConnection() throws Exception {
		// The false argument is the proxy-fallback flag, as WebSocketProxyTest's connect parameter
		// shows.
		return new WebSocketConnection(mSession, mCertificateManager, "TLS1_2", false, null);
	}

	@Test
	public void connectSendReceiveAndClose() throws Exception {
		try (WsServer server = new WsServer(null)) {
			WebSocketConnection connection = newConnection();
			HashMap<String, String> headers = new HashMap<>();
			headers.put("X-Session", "s1");
			// The last argument is the connection id, which comes back as the number of the closed
			// event (7 below).
			connection.connect("ws://127.0.0.1:" + server.port() + "/ws", false, headers, 7);
			next(mCore, "established");
			// The server records the handshake together with the X-Session header value.
			assertEquals("handshake:s1", next(server.received));

			// Each send takes its own wake lock, and the connection must release it.
			connection.sendText("hello", CpuWakeLock.acquireWakeLock("core"));
			connection.sendBinary(new byte[] {1, 2, 3}, CpuWakeLock.acquireWakeLock("core"));
			assertEquals("text:hello", next(server.received));
			// The server records binary payloads as hex.
			assertEquals("binary:010203", next(server.received));

			// a text message in three fragments, larger than the first receive buffer
			char[] part = new char[5000];
			Arrays.fill(part, 'a');
			// 5000 + 5000 + 3 characters; only the last continuation is final, and its
			// writeAndFlush sends all three frames together.
			server.peer.write(new TextWebSocketFrame(false, 0, new String(part)));
			server.peer.write(new ContinuationWebSocketFrame(false, 0, new String(part)));
			server.peer.writeAndFlush(new ContinuationWebSocketFrame(true, 0, "end"));
			server.peer.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(new byte[] {9, 8})));
			server.peer.writeAndFlush(new PingWebSocketFrame(Unpooled.wrappedBuffer(new byte[] {5})));

			CoreEvent text = next(mCore, "text");
			// The three fragments arrive as a single text event of 10003 characters.
			assertEquals(new String(part) + new String(part) + "end", text.value);
			assertTrue(text.number != 0);
			CoreEvent binary = next(mCore, "binary");
			assertArrayEquals(new byte[] {9, 8}, (byte[])binary.value);
			assertTrue(binary.number != 0);
			// The connection answers the ping carrying byte 5 with a pong, which the server
			// records.
			assertEquals("pong", next(server.received));
			// the handler releases each frame it has read
			TextWebSocketFrame frame = new TextWebSocketFrame("read");
			((Channel)ReflectionHelpers.getField(connection, "channel")).pipeline().fireChannelRead(frame);
			assertEquals("read", next(mCore, "text").value);
			// A reference count of 0 shows the handler released the frame after passing its text
			// on.
			assertEquals(0, frame.refCnt());

			connection.close();
			assertEquals("close", next(server.received));
			// The closed event carries the connection id 7.
			assertEquals(7, next(mCore, "closed").number);
			assertWakeLocksReleased();
		}
	}

	@Test
	public void idleWriterSendsPingAndIdleReaderCloses() throws Exception {
		try (WsServer server = new WsServer(null)) {
			WebSocketConnection connection = newConnection();
			connection.connect("ws://127.0.0.1:" + server.port() + "/ws", false, null, 1);
			next(mCore, "established");
			next(server.received);
			Channel channel = ReflectionHelpers.getField(connection, "channel");

			// what the pipeline's IdleStateHandler fires
			channel.pipeline().fireUserEventTriggered(IdleStateEvent.WRITER_IDLE_STATE_EVENT);
			// On writer idle, the connection sends a ping.
			assertEquals("ping", next(server.received));
			channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
			// On reader idle, the connection closes, and the close is reported with connection id
			// 1.
			assertEquals(1, next(mCore, "closed").number);
		}
	}

	@Test
	public void sendWithoutConnectionIsAnErrorAndReleasesTheWakeLock() throws Exception {
		WebSocketConnection connection = newConnection();
		// Sending before connect is reported as an error, and the wake lock is still released.
		connection.sendText("lost", CpuWakeLock.acquireWakeLock("core"));
		assertTrue(next(mCore, "error").value instanceof ConnectionNotEstablishedException);
		assertWakeLocksReleased();
	}

	@Test
	public void refusedConnectionIsAnError() throws Exception {
		int port;
		// Binding a server socket and closing it again yields a port that nothing listens on, so
		// the connect is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		newConnection().connect("ws://127.0.0.1:" + port + "/ws", false, null, 3);
		CoreEvent error = next(mCore, "error");
		assertTrue(error.value.toString(), error.value instanceof ConnectException);
		// The error event carries connection id 3.
		assertEquals(3, error.number);
	}

	@Test
	public void wssWithTheSdkTrustAndHostnameVerification() throws Exception {
		Identity ca = WebSocketTestServers.makeIdentity(null);
		Identity serverIdentity = WebSocketTestServers.makeIdentity(ca);
		// The server presents its certificate followed by the CA.
		SslContext ssl = SslContextBuilder.forServer(serverIdentity.keys.getPrivate(), serverIdentity.certificate, ca.certificate).build();
		mCertificateManager.setCertificates(new X509Certificate[] {ca.certificate});

		try (WsServer server = new WsServer(ssl)) {
			WebSocketConnection connection = newConnection();
			// The host is localhost, which matches the server certificate.
			connection.connect("wss://localhost:" + server.port() + "/ws", false, null, 4);
			next(mCore, "established");
			connection.sendText("secure", CpuWakeLock.acquireWakeLock("core"));
			// No headers were passed, so the server records the session header as null.
			assertEquals("handshake:null", next(server.received));
			assertEquals("text:secure", next(server.received));
			connection.close();
			next(mCore, "closed");
		}
	}

	@Test
	public void failedTlsHandshakeIsAnErrorAndNotAClose() throws Exception {
		Identity ca = WebSocketTestServers.makeIdentity(null);
		Identity serverIdentity = WebSocketTestServers.makeIdentity(ca);
		// The server sends its chain without the CA, and the client trusts a different CA.
		SslContext ssl = SslContextBuilder.forServer(serverIdentity.keys.getPrivate(), serverIdentity.certificate).build();
		// the private trust store holds another authority
		mCertificateManager.setCertificates(new X509Certificate[] {WebSocketTestServers.makeIdentity(null).certificate});

		try (WsServer server = new WsServer(ssl)) {
			newConnection().connect("wss://localhost:" + server.port() + "/ws", false, null, 5);
			CoreEvent error = next(mCore, "error");
			// A trust failure is reported as a CertificateException with connection id 5.
			assertTrue(error.value.toString(), error.value instanceof CertificateException);
			assertEquals(5, error.number);
			// No further event arrives within 1 s; in particular, no closed event follows the
			// error.
			assertNull(mCore.poll(1, TimeUnit.SECONDS));
		}
	}

	@Test
	public void serverAskingForClientIdentityGetsTheSdkIdentity() throws Exception {
		Identity ca = WebSocketTestServers.makeIdentity(null);
		Identity serverIdentity = WebSocketTestServers.makeIdentity(ca);
		Identity clientIdentity = WebSocketTestServers.makeIdentity(ca);
		SslContext ssl = SslContextBuilder.forServer(serverIdentity.keys.getPrivate(), serverIdentity.certificate, ca.certificate)
				.trustManager(ca.certificate).clientAuth(ClientAuth.REQUIRE).protocols("TLSv1.2").build();
		mCertificateManager.setCertificates(new X509Certificate[] {ca.certificate});

		try (WsServer server = new WsServer(ssl)) {
			String uri = "wss://localhost:" + server.port() + "/ws";
			WebSocketConnection connection = newConnection();
			// no identity yet: the handshake fails, reported as the missing client certificate (TLS 1.2:
			// under TLS 1.3 the client's handshake completes before the server refuses it)
			connection.connect(uri, false, null, 8);
			CoreEvent error = next(mCore, "error");
			assertTrue(error.value.toString(), error.value instanceof CertificateException);
			// The cause is an SSLProtocolException.
			assertTrue(error.value.toString(), ((Throwable)error.value).getCause() instanceof SSLProtocolException);

			mCertificateManager.setClientIdentityCertificateChain(new X509Certificate[] {clientIdentity.certificate, ca.certificate},
					clientIdentity.keys.getPrivate());
			// The same connection object reconnects, and the identity set after the first attempt
			// is used this time.
			connection.connect(uri, false, null, 9);
			next(mCore, "established");
		}
	}

	@Test
	public void hostNotInTheCertificateIsAnError() throws Exception {
		Identity ca = WebSocketTestServers.makeIdentity(null);
		Identity serverIdentity = WebSocketTestServers.makeIdentity(ca);
		SslContext ssl = SslContextBuilder.forServer(serverIdentity.keys.getPrivate(), serverIdentity.certificate, ca.certificate).build();
		mCertificateManager.setCertificates(new X509Certificate[] {ca.certificate});

		try (WsServer server = new WsServer(ssl)) {
			// the certificate names localhost only
			newConnection().connect("wss://127.0.0.1:" + server.port() + "/ws", false, null, 6);
			CoreEvent error = next(mCore, "error");
			// A host mismatch is reported as an SSLPeerUnverifiedException.
			assertTrue(error.value.toString(), error.value instanceof SSLPeerUnverifiedException);
			assertNull(mCore.poll(1, TimeUnit.SECONDS));
			// The server recorded nothing, so the websocket handshake never ran.
			assertTrue(server.received.isEmpty());
		}
	}
}

/*
 * Runs WebSocketConnection through a local CONNECT proxy, ConnectProxy, by replacing the default
 * ProxySelector with one that names that proxy for every URI. tearDown restores the saved
 * selector. Each test sets how the proxy behaves: a required authorization, a challenge, a failure
 * status, or closed. It then connects with or without proxy fallback and reads both the core
 * events and the proxy's record of CONNECT requests. With fallback on, a failing, unreachable or
 * unsupported proxy leads to a direct connection to mServer; with fallback off, the failure
 * reaches the core.
 */
package com.jaltatia.clientservices.network.websocket;

import static com.jaltatia.clientservices.network.websocket.WebSocketConnectionTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.base.CpuWakeLock;
import com.jaltatia.clientservices.network.websocket.ShadowWebSocketConnection.CoreEvent;
import com.jaltatia.clientservices.network.websocket.WebSocketTestServers.ConnectProxy;
import com.jaltatia.clientservices.network.websocket.WebSocketTestServers.Identity;
import com.jaltatia.clientservices.network.websocket.WebSocketTestServers.WsServer;
import com.jaltatia.clientservices.provider.certificate.CertificateManager;

import io.netty.handler.proxy.ProxyConnectException;
import io.netty.handler.ssl.SslContextBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * C13: websocket connections through an HTTP CONNECT proxy on 127.0.0.1, named by the system's
 * proxy selector.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketProxyTest {

	/**
	 * A counter separate from WebSocketConnectionTest's; each test instance takes the next value
	 * as its session id.
	 */
	private static final AtomicLong SESSIONS = new AtomicLong(0x9e55);

	// each test has its own core session: a connection of an earlier test may still report its close
	private final long mSession = SESSIONS.incrementAndGet();

	private BlockingQueue<CoreEvent> mCore;
	private ProxySelector mSystemSelector;
	private ConnectProxy mProxy;
	private WsServer mServer;

	@Before
	public void setUp() throws Exception {
		App.set(RuntimeEnvironment.getApplication());
		mCore = ShadowWebSocketConnection.session(mSession);
		mProxy = new ConnectProxy();
		mServer = new WsServer(null);
		// The default selector is process-wide, so it is saved here and restored in tearDown.
		mSystemSelector = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// An unresolved address names the proxy by host and port.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", mProxy.port())));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
	}

	@After
	public void tearDown() throws IOException {
		ProxySelector.setDefault(mSystemSelector);
		mServer.close();
		mProxy.close();
		App.release();
	}

	private WebSocketConnection connect(CertificateManager certificateManager, String uri, boolean useProxyFallback,
			long connectionId) throws Exception {
		WebSocketConnection connection = new WebSocketConnection(mSession, certificateManager, "TLS1_2", useProxyFallback, null);
		connection.connect(uri, true, null, connectionId);
		return connection;
	}

	private WebSocketConnection connect(boolean useProxyFallback, long connectionId) throws Exception {
		// A fresh manager and a plain ws connection to mServer.
		return connect(ReflectionHelpers.callConstructor(CertificateManager.class),
				"ws://127.0.0.1:" + mServer.port() + "/ws", useProxyFallback, connectionId);
	}

	@Test
	public void proxyAsksForCredentialsAndAcceptsThem() throws Exception {
		Identity ca = WebSocketTestServers.makeIdentity(null);
		Identity serverIdentity = WebSocketTestServers.makeIdentity(ca);
		CertificateManager certificateManager = ReflectionHelpers.callConstructor(CertificateManager.class);
		certificateManager.setCertificates(new X509Certificate[] {ca.certificate});
		// The proxy expects "Basic " followed by the Base64 of the same user and password that the
		// shadow supplies to the connection.
		String authorization = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes("UTF-8"));
		mProxy.requiredAuthorization = authorization;
		ShadowWebSocketConnection.setProxyCredentials("alice", "secret");

		try (WsServer server = new WsServer(SslContextBuilder.forServer(serverIdentity.keys.getPrivate(),
				serverIdentity.certificate, ca.certificate).build())) {
			// with fallback on: a Basic challenge is supported, so the core is asked
			WebSocketConnection connection = connect(certificateManager, "wss://localhost:" + server.port() + "/ws", true, 2);
			String target = "localhost:" + server.port();
			// The first CONNECT carries no authorization and targets the host and port of the wss
			// server.
			assertEquals("CONNECT " + target + " auth=null", next(mProxy.requests));
			// The event value holds the proxy address followed by its challenge.
			assertEquals("127.0.0.1:" + mProxy.port() + " Basic realm=\"test\"", next(mCore, "proxyAuthorizationWanted").value);

			// The retried CONNECT carries the credentials.
			assertEquals("CONNECT " + target + " auth=" + authorization, next(mProxy.requests));
			next(mCore, "proxyCredentialsAccepted");
			next(mCore, "established");
			connection.sendText("through", CpuWakeLock.acquireWakeLock("core"));
			assertEquals("handshake:null", next(server.received));
			assertEquals("text:through", next(server.received));
		}
	}

	@Test
	public void unsupportedProxyChallengeFallsBackToDirectConnection() throws Exception {
		mProxy.requiredAuthorization = "NTLM";
		// A challenge other than Basic is treated as unsupported.
		mProxy.challenge = "NTLM";
		connect(true, 6);
		next(mProxy.requests);
		next(mCore, "established");
		// The handshake reaches mServer directly, and no further core event follows.
		assertEquals("handshake:null", next(mServer.received));
		assertNull(mCore.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void unsupportedProxyChallengeWithoutFallbackIsReported() throws Exception {
		mProxy.requiredAuthorization = "NTLM";
		mProxy.challenge = "NTLM";
		connect(false, 7);
		// Without fallback, the NTLM challenge is reported to the core, and nothing else follows.
		assertEquals("127.0.0.1:" + mProxy.port() + " NTLM", next(mCore, "proxyAuthorizationWanted").value);
		assertNull(mCore.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void failingProxyFallsBackToDirectConnection() throws Exception {
		// The proxy answers the CONNECT with status 502.
		mProxy.failStatus = 502;
		connect(true, 3);
		next(mProxy.requests);
		// the core hears of the direct connection only, not of the proxied one's close
		next(mCore, "established");
		assertEquals("handshake:null", next(mServer.received));
	}

	@Test
	public void unreachableProxyFallsBackToDirectConnection() throws Exception {
		// The proxy is closed before connecting, so the selector names a port that nothing listens
		// on.
		mProxy.close();
		connect(true, 5);
		next(mCore, "established");
		assertEquals("handshake:null", next(mServer.received));
	}

	@Test
	public void failingProxyWithoutFallbackIsAnError() throws Exception {
		mProxy.failStatus = 502;
		connect(false, 4);
		CoreEvent error = next(mCore, "error");
		// The failure is reported as a ProxyConnectException with connection id 4.
		assertTrue(error.value.toString(), error.value instanceof ProxyConnectException);
		assertEquals(4, error.number);
		assertNull(mCore.poll(1, TimeUnit.SECONDS));
	}
}

package com.jaltatia.clientservices.network.websocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the native core's websocket session, the C++ side of WebSocketConnection and
 * WebSocketConnectionHandler. The core keeps, per session pointer, what Java told it through
 * WebSocketConnection's natives (errors, proxy credentials wanted or accepted). A proxy challenge
 * is answered as the core does: with the user's proxy credentials it builds the Basic
 * Proxy-Authorization header, sets it on the connection and connects again.
 */
@Implements(className = "com.jaltatia.clientservices.network.websocket.WebSocketConnection")
public class ShadowWebSocketConnection {

	/** One thing the core was told: what, its value and its number (connection id or wake lock). */
	public static final class CoreEvent {
		public final String kind;
		public final Object value;
		public final long number;

		CoreEvent(String kind, Object value, long number) {
			this.kind = kind;
			this.value = value;
			this.number = number;
		}

		@Override
		public String toString() {
			return kind + "(" + value + ", " + number + ")";
		}
	}

	private static final Map<Long, BlockingQueue<CoreEvent>> sSessions = new ConcurrentHashMap<>();
	private static volatile String sProxyUser;
	private static volatile String sProxyPassword;

	@RealObject
	private Object mRealConnection;

	/** The events of a session, in the order the core received them. */
	public static BlockingQueue<CoreEvent> session(long sessionPtr) {
		return sSessions.computeIfAbsent(sessionPtr, k -> new LinkedBlockingQueue<>());
	}

	/** The proxy credentials the app gives the core. */
	public static void setProxyCredentials(String user, String password) {
		sProxyUser = user;
		sProxyPassword = password;
	}

	static void record(Object javaObject, String kind, Object value, long number) {
		long sessionPtr = ReflectionHelpers.getField(javaObject, "websocketSessionPtr");
		session(sessionPtr).add(new CoreEvent(kind, value, number));
	}

	@Implementation
	protected void nativeOnError(Throwable error, long connId) {
		record(mRealConnection, "error", error, connId);
	}

	@Implementation
	protected void nativeDelete() {
	}

	@Implementation
	protected void proxyCredentialsAccepted() {
		record(mRealConnection, "proxyCredentialsAccepted", null, 0);
	}

	@Implementation
	protected void requestProxyAuthorizationHeader(String host, String authenticateHeader) {
		record(mRealConnection, "proxyAuthorizationWanted", host + " " + authenticateHeader, 0);
		if (sProxyUser == null || !authenticateHeader.startsWith("Basic")) {
			return;
		}
		String credentials = sProxyUser + ":" + sProxyPassword;
		ReflectionHelpers.setField(mRealConnection, "mProxyAuthorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		Object connectionInfo = ReflectionHelpers.getField(mRealConnection, "mConnectionInfo");
		long connectionId = ReflectionHelpers.getField(mRealConnection, "mConnectionId");
		ReflectionHelpers.callInstanceMethod(mRealConnection, "connect",
				ClassParameter.from(WebSocketConnectionInfo.class, connectionInfo),
				ClassParameter.from(boolean.class, true),
				ClassParameter.from(long.class, connectionId));
	}

	@Resetter
	public static void reset() {
		sSessions.clear();
		sProxyUser = null;
		sProxyPassword = null;
	}
}

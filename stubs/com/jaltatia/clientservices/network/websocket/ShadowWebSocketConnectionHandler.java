package com.jaltatia.clientservices.network.websocket;

import com.jaltatia.clientservices.base.CpuWakeLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native core's side of WebSocketConnectionHandler: connection established,
 * whole messages and closes go to the core's session (kept by ShadowWebSocketConnection). The
 * core takes each message's wake lock and releases it once the message is handled.
 */
@Implements(className = "com.jaltatia.clientservices.network.websocket.WebSocketConnectionHandler")
public class ShadowWebSocketConnectionHandler {

	@RealObject
	private Object mRealHandler;

	@Implementation
	protected void connectionEstablished() {
		ShadowWebSocketConnection.record(mRealHandler, "established", null, 0);
	}

	@Implementation
	protected void onTextMessage(String textMsg, long cpuWakeLockHandle) {
		ShadowWebSocketConnection.record(mRealHandler, "text", textMsg, cpuWakeLockHandle);
		CpuWakeLock.releaseWakeLock(cpuWakeLockHandle);
	}

	@Implementation
	protected void onBinaryMessage(byte[] binaryMsg, long cpuWakeLockHandle) {
		ShadowWebSocketConnection.record(mRealHandler, "binary", binaryMsg, cpuWakeLockHandle);
		CpuWakeLock.releaseWakeLock(cpuWakeLockHandle);
	}

	@Implementation
	protected void connectionClosed(long connId) {
		ShadowWebSocketConnection.record(mRealHandler, "closed", null, connId);
	}
}

package com.jaltatia.clientservices.network.websocket;

import android.os.AsyncTask;

import com.jaltatia.clientservices.base.CpuWakeLock;
import com.jaltatia.clientservices.client.Log;
import com.jaltatia.clientservices.common.TLSProtocolVersion;
import com.jaltatia.clientservices.network.exceptions.ConnectionNotEstablishedException;
import com.jaltatia.clientservices.network.exceptions.ProxyUnauthenticatedException;
import com.jaltatia.clientservices.network.security.IntegratedHostnameVerifier;
import com.jaltatia.clientservices.network.security.IntegratedKeyManager;
import com.jaltatia.clientservices.network.security.IntegratedTrustManager;
import com.jaltatia.clientservices.network.security.SecurityUtils;
import com.jaltatia.clientservices.network.util.IdentityHandler;
import com.jaltatia.clientservices.network.util.SSLErrorResolver;
import com.jaltatia.clientservices.network.util.SdkProxyInfo;
import com.jaltatia.clientservices.provider.certificate.CertificateManager;

import io.netty.channel.Channel;
import io.netty.handler.proxy.ProxyConnectException;

import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.TrustManager;

/* package */class WebSocketConnection implements ErrorHandler, OpenConnectionTask.ConnectFuture,
		IdentityHandler, ProxyCredentialsHandler {

	/**
	 * Connects a native websocket session to Netty. It receives connection errors, client
	 * certificate requests and proxy credential callbacks, and forwards the results to native
	 * code.
	 */
	private static final String TAG = "WebSocketConnection.";
	private long websocketSessionPtr;
	private WebSocketConnectionInfo mConnectionInfo;
	private long mConnectionId;
	private boolean mUseProxyFallback;

	private Channel channel;

	private SSLContext sslContext;
	private HostnameVerifier hostnameVerifier;

	private OpenConnectionTask mConnectionTask;
	private boolean mClosing = false;

	//used to resolve specific SSL errors
	// true if openSSL error occurred while asking for certificate based authentication key
	private boolean identityCertWasRequestedAndNull = false;
	private boolean mErrorOccurred = false;
	private TLSProtocolVersion minTLSProtocolVersion = TLSProtocolVersion.TLS1;

	//authorization header passed to the proxy handler
	private String mProxyAuthorization = "";

	/*package*/ WebSocketConnection(long websocketSessionPtr, CertificateManager certificateManager, String minTLSProtocolVersion, boolean useProxyFallback, List<String> configuredCipherSuites)
			throws NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, KeyStoreException {
		this.websocketSessionPtr = websocketSessionPtr;
		sslContext = SSLContext.getInstance("TLS");
		// The key manager gets this object as its IdentityHandler so it can record that a client
		// certificate was requested but none was available. onError uses that flag to resolve SSL
		// protocol errors.
		sslContext.init(new KeyManager[] { new IntegratedKeyManager(certificateManager, this) }, new TrustManager[] { new IntegratedTrustManager(certificateManager) }, null);
		hostnameVerifier = new IntegratedHostnameVerifier(certificateManager);
		// Replaces the TLS1 default with the configured minimum version.
		this.minTLSProtocolVersion = TLSProtocolVersion.convert(minTLSProtocolVersion);
		// Cipher suites are applied through SecurityUtils before any connection is opened.
		SecurityUtils.updateConfiguredSSLCipherSuites(configuredCipherSuites);
		mUseProxyFallback = useProxyFallback;
	}

	/**
	 * Connects to the given uri
	 *
	 * @param uri The uri to connect to, as a string
	 * @param useProxy If true, a proxy is looked up for the uri and used
	 * @param httpHeaderMap HashMap with a key value pair with header to be added to HTTP handshake
	 */
	/*package*/ void connect(final String uri, boolean useProxy,  HashMap<String, String> httpHeaderMap, long connectionId) throws URISyntaxException {
		connect(new WebSocketConnectionInfo(uri, httpHeaderMap), useProxy, connectionId);
	}

	/**
	 * Connects to the given uri
	 *
	 * @param connectionInfo to connect.
	 * @param useProxy If true, a proxy is looked up for the uri and used
	 */
	/*package*/ void connect(WebSocketConnectionInfo connectionInfo, boolean useProxy, long connectionId) throws URISyntaxException {
		Log.d(TAG + "connect():  uri=" + connectionInfo.GetURIAsString() + ", useProxy=" + useProxy);

		// Resets per-connection state. The stored id lets onError ignore error state from older
		// connections.
		mConnectionInfo = connectionInfo;
		mConnectionId = connectionId;
		mClosing = false;
		mErrorOccurred = false;

		// Cancels only an earlier open that is still running, so it cannot deliver a channel for a
		// superseded connection.
		if (mConnectionTask != null && mConnectionTask.getStatus() == AsyncTask.Status.RUNNING) {
			mConnectionTask.cancel(true);
		}

		//gather proxy details for the uri
		SdkProxyInfo proxyInfo = null;
		WebSocketProxyHandler proxyHandler = null;

		if (useProxy) {
			proxyInfo = new SdkProxyInfo(WebSocketConnectionUtils.createProxyURI(connectionInfo.GetURIAsString()));
		}

		// The proxy is used only when the lookup produced an address. Otherwise the connection
		// goes direct.
		if (proxyInfo != null && proxyInfo.getProxyAddress() != null) {
			InetSocketAddress proxyAddress = proxyInfo.getProxyAddress();
			// The host name is kept before re-creating the address, because a 407 response reports
			// the proxy as this name plus the port.
			String unresolvedAddress = proxyAddress.getHostName();
			//Create the real SocketAddress to be used by the proxy and the connection class.
			proxyAddress = new InetSocketAddress(proxyAddress.getHostName(), proxyAddress.getPort());
			// An empty authorization string means the CONNECT request carries no
			// Proxy-Authorization header.
			proxyHandler = new WebSocketProxyHandler(proxyAddress, this, unresolvedAddress, mProxyAuthorization);
		}

		//use netty to open a connection to the given address
		mConnectionTask = new OpenConnectionTask(mConnectionInfo.GetURI(), websocketSessionPtr, this, this, sslContext, hostnameVerifier, minTLSProtocolVersion, proxyHandler, mConnectionInfo.getHttpHeaderMap(), mConnectionId);
		mConnectionTask.executeTask();
	}

	/**
	 * Closes established connection
	 */
	/*package*/ void close() {
		// The flag is set before the channel check, so a channel that opens after close() is
		// closed at once in onConnectionOpened.
		mClosing = true;
		if (channel != null && channel.isOpen()) {
			new CloseConnectionTask(channel).executeTask();
		} else {
			Log.d(TAG + "close() Cannot close channel cause it is already closed or has not been created");
		}

		if (mConnectionTask != null && mConnectionTask.getStatus() == AsyncTask.Status.RUNNING) {
			mConnectionTask.cancel(true);
		}
	}

	/**
	 * Sends a text message
	 *
	 * @param msg Message to send
	 * @param wakeLockHandle Acquired wake lock, about to be released when sending finishes
	 */
	/*package*/ void sendText(final String msg, long wakeLockHandle) {
		if (channel != null && channel.isActive()) {
			new SendTextTask(channel, wakeLockHandle).executeTask(msg);
		}
		else {
			// When no task takes the wake lock, it is released here. On success the send task owns
			// the handle.
			onError(new ConnectionNotEstablishedException("Cannot send text message, websocket connection is not active"), mConnectionId);
			CpuWakeLock.releaseWakeLock(wakeLockHandle);
		}
	}

	/**
	 * Sends a binary message
	 *
	 * @param byteMsg Byte Array of the message to send
	 * @param wakeLockHandle Acquired wake lock, about to be released when sending finishes
	 */
	/*package*/ void sendBinary(byte[] byteMsg, long wakeLockHandle) {
		if (channel != null && channel.isActive()) {
			new SendBinaryTask(channel, wakeLockHandle).executeTask(byteMsg);
		}
		else {
			onError(new ConnectionNotEstablishedException("Cannot send binary message, websocket connection is not active"), mConnectionId);
			CpuWakeLock.releaseWakeLock(wakeLockHandle);
		}
	}

	@Override
	public void onConnectionOpened(Channel channel) {
		// The channel is stored even while closing, so later isOpen checks see it.
		this.channel = channel;
		if (mClosing) {
			channel.close();
		}
	}

	//cleanup native resources
	@Override
	protected void finalize() throws Throwable {
		// Native cleanup runs only for a non-zero session pointer.
		if (websocketSessionPtr != 0) {
			nativeDelete();
		}
		super.finalize();
	}

	/**
	 * Retries the saved connection without proxy.
	 * Reports the error if there is no saved connection information.
	 */
	private void handleProxyFallback(Throwable error, long connectionId) {
		Log.i(TAG + "handleProxyFallback(): Proxy fallback is enable trying to connect without proxy.");
		if (mConnectionInfo == null) {
			Log.e(TAG + "handleProxyFallback(): There is no information about connection.");
			nativeOnError(error, connectionId);
			return;
		}

		try {
			connect(mConnectionInfo, false, connectionId);
		} catch (URISyntaxException e) {
			Log.e(TAG + "handleProxyFallback(): " + e);
			nativeOnError(e, connectionId);
		}
	}

	private void handleProxyAuthenticatedException(ProxyUnauthenticatedException e, long connectionId) {
		String authenticateHeader = e.getAuthenticateHeader();
		// Falls back only when fallback is enabled and the proxy asks for an unsupported scheme.
		// Otherwise native code is asked for credentials.
		if (mUseProxyFallback && !WebSocketConnectionUtils.isSupportedAuthenticateHeader(authenticateHeader)) {
				Log.w(TAG + "Unsupported proxy authentication type - using fallback. Header: " + authenticateHeader + ";");
			handleProxyFallback(e, connectionId);
		} else {
			requestProxyAuthorizationHeader(e.getHost(), authenticateHeader);
		}
	}

	@Override
	public void onError(Throwable error, long connectionId) {
		Log.d(TAG + "onError(): " + error);

		//only store error type for current connection
		if (mConnectionId == connectionId) {
			mErrorOccurred = true;
		}

		// The cause is tested before the error type, so SSL and certificate failures are reported
		// even when they are wrapped. The identity flag is reset so it cannot affect a later
		// error.
		if (error.getCause() instanceof SSLProtocolException) {
			Throwable err = SSLErrorResolver.resolveOpenSSLError((SSLProtocolException)error.getCause(), identityCertWasRequestedAndNull);
			//clean helper variable identityCertWasRequestedAndNull
			identityCertWasRequestedAndNull = false;
			nativeOnError(err, connectionId);

		} else if (error.getCause() instanceof CertificateException) {
			nativeOnError(error.getCause(), connectionId);

		} else if(error instanceof ProxyUnauthenticatedException) {
			handleProxyAuthenticatedException((ProxyUnauthenticatedException)error, connectionId);

		} else if (mUseProxyFallback && error instanceof ProxyConnectException) {
			handleProxyFallback(error, connectionId);

		} else {
			nativeOnError(error, connectionId);
		}
	}

	/**
	 *
	 * @return true if network error occurred, otherwise false
	 */
	@Override
	public boolean isErrorState(){
		// The connection handler reads this to skip connectionClosed after an error has already
		// been reported.
		return mErrorOccurred;
	}

	//IdentityHandler interface methods
	@Override
	public void setIdentityCertWasRequestedAndNull(boolean wasRequested){
		identityCertWasRequestedAndNull = wasRequested;

	}
	@Override
	public boolean getIdentityCertWasRequestedAndNull(){
		return identityCertWasRequestedAndNull;
	}

	/**
	 * Handler for errors
	 *
	 * @param error The error that occurred
	 * @param connId Connection ID of the connection that produced the error
	 */
	public native void nativeOnError(Throwable error, long connId);

	/**
	 * Handler for delete and cleanup of object
	 */
	private native void nativeDelete();

	@Override
	public native void proxyCredentialsAccepted();

	@Override
	public native void requestProxyAuthorizationHeader(String host, String authenticateHeader);
}

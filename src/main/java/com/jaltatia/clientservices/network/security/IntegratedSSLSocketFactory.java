/*
 * Builds TLS sockets for Apache HttpClient using an SSLContext whose key and trust managers both
 * come from one CertificateManager. Each socket is prepared in the same way, whether it is layered
 * over an existing connection or created and connected here. First its protocols and cipher suites
 * are restricted through SecurityUtils. Then IntegratedHostnameVerifier checks it, and a failure
 * surfaces as IOException. The cipher list given to the constructor is pushed into SecurityUtils'
 * static setting each time a socket is prepared, so it also governs every socket or engine
 * configured afterwards in the process.
 */
package com.jaltatia.clientservices.network.security;

import com.jaltatia.clientservices.common.TLSProtocolVersion;
import com.jaltatia.clientservices.network.util.IdentityHandler;
import com.jaltatia.clientservices.provider.certificate.CertificateManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/*
 * Socket Factory used by SDK to initialize secure connection.
 */
public class IntegratedSSLSocketFactory implements LayeredSocketFactory {

    private final SSLContext sslContext;
    private final char[] keyStorePassword = "<keystore-password>".toCharArray();
    private final SSLSocketFactory sslSocketFactory;
    private final X509HostnameVerifier hostnameVerifier;
    /**
     * This stays empty unless the constructor received a non-empty list. When empty, pushing it
     * leaves the SecurityUtils setting as it was.
     */
    private final List<String> configuredCipherSuites = new ArrayList<>();
    /**
     * The default allows TLSv1 through TLSv1.3, wherever the socket supports them.
     * setMinTLSProtocolVersion narrows this for sockets prepared later.
     */
    private TLSProtocolVersion minTLSProtocolVersion = TLSProtocolVersion.TLS1;

    /**
     * Constructor
     * @param certificateManager Integrated certificate manager
     * @param identityHandler a callback handler to handle errors
     *                        from obtaining an identity cert
     */
    public IntegratedSSLSocketFactory(CertificateManager certificateManager, IdentityHandler identityHandler, boolean overridePrivateTrustStore, List<String> enabledCipherSuites)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {

        // Create TLS SSL context.
        sslContext = SSLContext.getInstance("TLS");

        // Initialize the sslContext with Custom Trust manager.
        sslContext.init(new KeyManager[]{new IntegratedKeyManager(certificateManager, identityHandler)}
                , new TrustManager[]{new IntegratedTrustManager(certificateManager, overridePrivateTrustStore)}, null);

        // Create an ssl socket factory from the initialized context
        sslSocketFactory = sslContext.getSocketFactory();

        // Create a hostname verifier
        hostnameVerifier = new IntegratedHostnameVerifier(certificateManager, overridePrivateTrustStore);

        // Update configured Cipher Suites with developer chosen cipher suites
        updateConfiguredSSLCipherSuites(enabledCipherSuites);
    }

    public IntegratedSSLSocketFactory(CertificateManager certificateManager, IdentityHandler identityHandler)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        // With no cipher list, configuredCipherSuites stays empty and whatever SecurityUtils
        // currently holds is used.
        this(certificateManager, identityHandler, false, null);
    }

    // Constructor without an identity handler.
    public IntegratedSSLSocketFactory(CertificateManager certificateManager)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException {
        this(certificateManager, null, false, null);
    }

    //-----From LayeredSocketFactory-----

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)throws IOException {
        // Layers TLS over an already connected socket; host and port identify the peer for the
        // handshake.
        SSLSocket sslSock = (SSLSocket) sslSocketFactory.createSocket(socket, host, port, autoClose);
        // The restrictions must be set before verify below, because verify starts the handshake,
        // and the protocols and suites are fixed once it begins.
        SecurityUtils.updateConfiguredSSLCipherSuites(configuredCipherSuites);
        SecurityUtils.secure(sslSock, minTLSProtocolVersion);
        // Verify hostname
        hostnameVerifier.verify(host, sslSock);
        
        return sslSock;
    }

    //-----From SocketFactory-----

    private void updateConfiguredSSLCipherSuites(List<String> configuredCipherSuites) {
        // A null or empty argument keeps the existing list, so this never clears it.
        if (configuredCipherSuites != null && !configuredCipherSuites.isEmpty()) {
            this.configuredCipherSuites.clear();
            this.configuredCipherSuites.addAll(configuredCipherSuites);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected SSLSocket. connectSocket then binds, connects and verifies it.
        return sslSocketFactory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress inetAddress,
            int localPort, HttpParams params) throws IOException {
        SSLSocket sslSock;

        // Both checks run before any socket is created or touched.
        if (host == null) {
            throw new IllegalArgumentException("Target host may not be null.");
        }
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null.");
        }

        // The socket comes unconnected from createSocket(); isSecure() refuses unconnected sockets.
        if (socket instanceof SSLSocket) {
            sslSock = (SSLSocket) socket;
        } else {
            // A socket that is not an SSLSocket, or null, is set aside, and a fresh unconnected
            // SSLSocket from createSocket is used instead.
            sslSock = (SSLSocket) createSocket();
        }
        SecurityUtils.updateConfiguredSSLCipherSuites(configuredCipherSuites);
        SecurityUtils.secure(sslSock, minTLSProtocolVersion);

        // Binding happens only when a local address or a positive port is requested. With a null
        // inetAddress and a port of 0 or less, the system chooses both at connect.
        if ((inetAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) {
                // A negative port combined with a given address becomes 0, which lets the system
                // pick any free port.
                localPort = 0; // indicates "any"
            }
            InetSocketAddress isa = new InetSocketAddress(inetAddress, localPort);

            sslSock.bind(isa);
        }

        // Both timeouts are milliseconds taken from the HttpClient params, and 0 means no limit.
        // The read timeout is set before connect, so the handshake inside verify is bounded by it
        // too.
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);

        sslSock.setSoTimeout(soTimeout);
        sslSock.connect(remoteAddress, connTimeout);

        // Verify hostname
        try {
            hostnameVerifier.verify(host, sslSock);
        } catch (IOException ioe) {
            // The connected socket is closed here because the caller never receives it when
            // verification fails.
            sslSock.close();
            // Rethrow the exception
            throw ioe;
        }

        // At this point, this should be a valid, connected socket.
        return sslSock;
    }

    @Override
    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        // A plain socket is reported as not secure without further checks. An SSLSocket must be
        // connected and open; otherwise IllegalArgumentException is thrown.
        boolean secure = (socket instanceof SSLSocket);

        if (secure) {
            if (!socket.isConnected()) {
                throw new IllegalArgumentException("Unconnected socket provided.");
            }
            if (socket.isClosed()) {
                throw new IllegalArgumentException("Closed socket provided.");
            }
        }

        return secure;
    }

    /**
     * Set minimum TLS protocol version
     *
     * @param minTLS
     */
    public void setMinTLSProtocolVersion(TLSProtocolVersion minTLS) {
        // This affects only sockets prepared after the call. null makes SecurityUtils fall back to
        // the full TLSv1-and-up list.
        this.minTLSProtocolVersion = minTLS;
    }
}

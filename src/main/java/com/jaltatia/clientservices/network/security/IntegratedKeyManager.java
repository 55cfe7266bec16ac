/*
 * Supplies the client identity for TLS client authentication from CertificateManager, ignoring
 * aliases, key types and issuers. Every alias query answers with the empty string.
 * getCertificateChain and getPrivateKey return whatever the manager holds, whatever alias is
 * given. When either returns null and an IdentityHandler was supplied, the handler is flagged that
 * an identity was requested but absent.
 */
package com.jaltatia.clientservices.network.security;

import com.jaltatia.clientservices.network.util.IdentityHandler;
import com.jaltatia.clientservices.provider.certificate.CertificateManager;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/*
 * Key Manager used by an Integrated SSL Socket Factory
 */
public class IntegratedKeyManager implements X509KeyManager {

    CertificateManager mCertificateManager;
    /**
     * This is null when the one-argument constructor is used. In that case a missing identity is
     * returned as null without being reported.
     */
    IdentityHandler identityHandler = null;

    /**
     * Constructor
     *
     * @param certificateManager Integrated certificate manager
     */
    public IntegratedKeyManager(CertificateManager certificateManager) {
        mCertificateManager = certificateManager;
    }

    public IntegratedKeyManager(CertificateManager certificateManager, IdentityHandler identityHandler) {
        this(certificateManager);
        this.identityHandler = identityHandler;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        // A single empty-string alias stands for the one identity. It is what the TLS engine
        // passes back to getCertificateChain and getPrivateKey, and both ignore it.
        return "";
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return "";
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {

        X509Certificate[] retVal =
                mCertificateManager.getClientIdentityCertificateChain();
        if (retVal == null && identityHandler != null) {
            identityHandler.setIdentityCertWasRequestedAndNull(true);
        }
        return retVal;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[]{""};
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[]{""};
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {

        PrivateKey retVal =
                mCertificateManager.getClientPrivateKey();
        // if we have an identity handler
        // and we were unable to get an ID, inform the handler
        // so it can fail properly
        if (retVal == null && identityHandler != null) {
            identityHandler.setIdentityCertWasRequestedAndNull(true);
        }
        return retVal;
    }
}

/*
 * Restricts SSLSocket and SSLEngine instances to an allowed set of TLS protocols and cipher
 * suites. Each secure overload intersects what the socket or engine supports with the allowed
 * protocols and with the process-wide cipher list, then enables only that intersection. The
 * allowed protocols are either the full list or a list chosen by a minimum version. The cipher
 * list is static state shared by every caller. updateConfiguredSSLCipherSuites replaces it, so it
 * must run before secure for a new list to take effect. The last non-empty update applies to all
 * later sockets and engines.
 */
package com.jaltatia.clientservices.network.security;

import com.jaltatia.clientservices.client.Log;
import com.jaltatia.clientservices.common.TLSProtocolVersion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

/**
 *  Utility class for configuring security for SSLEngine and SSLSocket.
 *
 */

public class SecurityUtils {

    public static final String[] SUPPORTED_PROTOCOLS = new String[] {
            "TLSv1",
            "TLSv1.1",
            "TLSv1.2",
            "TLSv1.3"
            };

    /**
     * Each minimum-version list drops the older protocols. TLS1_1 removes TLSv1, TLS1_2 leaves
     * TLSv1.2 and TLSv1.3, and TLS1_3 leaves TLSv1.3 alone.
     */
    public static final String[] SUPPORTED_PROTOCOLS_TLS1_1 = new String[] {
            "TLSv1.1",
            "TLSv1.2",
            "TLSv1.3"
            };

    public static final String[] SUPPORTED_PROTOCOLS_TLS1_2 = new String[] {
            "TLSv1.2",
            "TLSv1.3"
            };

    public static final String[] SUPPORTED_PROTOCOLS_TLS1_3 = new String[] {
            "TLSv1.3"
            };
    
    /**
     * These are the default allowed suites until updateConfiguredSSLCipherSuites replaces them. A
     * name that a socket or engine does not support is dropped by intersection rather than causing
     * an error.
     */
    public static final String[] SUPPORTED_CIPHER_SUITES = new String[] {
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
            "TLS_DH_DSS_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
            "TLS_DH_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
            "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
            "TLS_DH_RSA_WITH_AES_256_CBC_SHA256",
            "TLS_DH_DSS_WITH_AES_256_CBC_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
            "TLS_DH_DSS_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
            "TLS_DH_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
            "TLS_DH_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_DH_DSS_WITH_AES_128_CBC_SHA256",
            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
            "TLS_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_RSA_WITH_AES_256_CBC_SHA256",
            "TLS_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
            "TLS_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_RSA_WITH_AES_128_CBC_SHA"};

    /**
     * Returns the names in stringSetA that also appear in stringSetB, without duplicates. The
     * result follows HashSet order, not either input's order, so the preference order of the lists
     * above is not carried into the enabled list. A null stringSetB keeps all of stringSetA.
     * Example: supported {"TLSv1","TLSv1.2","TLSv1.3"} with allowed {"TLSv1.2","TLSv1.3"} gives
     * TLSv1.2 and TLSv1.3. No overlap gives an empty array, which is enabled as it is.
     */
    private static String[] intersection(String[] stringSetA, String[] stringSetB) {

        Set<String> intersection = new HashSet<>(Arrays.asList(stringSetA));
        if(stringSetB != null) {
        intersection.retainAll(Arrays.asList(stringSetB));
        }
        return intersection.toArray(new String[intersection.size()]);
    }

    /**
     * Starts as the very SUPPORTED_CIPHER_SUITES array. It is only ever reassigned, never modified
     * in place, and every thread and every socket factory reads it.
     */
    private static String[] configuredSSLCipherSuites = SUPPORTED_CIPHER_SUITES;

    public static void updateConfiguredSSLCipherSuites(List<String> configuredCipherSuites) {
        final boolean isCipherSuitesLoggingEnabled = false;

        // A null or empty list leaves the current suites in place, so this value only ever changes
        // to another non-empty list.
        if(configuredCipherSuites != null && !configuredCipherSuites.isEmpty()) {
            // The list is copied into a new array, so later changes to the caller's list have no
            // effect here.
            configuredSSLCipherSuites = configuredCipherSuites.toArray(new String[configuredCipherSuites.size()]);
            if(isCipherSuitesLoggingEnabled) {
                Log.d("Applied Cipher Suites = " + configuredCipherSuites.toString());
            }
        }
    }

    /**
     *
     * By default, this method configures SSLEngine to use our default cipher suites and
     * SSL protocols. The intersection of the engine's default cipher suites, protocols and
     * our supported ciphersuites and protocols are used.
     *
     * @param sslEngine SSLEngine to configure
     *
     */
    public static void secure(SSLEngine sslEngine) {
       // Enables every protocol from TLSv1 up that the engine supports, independent of any minimum
       // version.
       sslEngine.setEnabledProtocols(intersection(sslEngine.getSupportedProtocols(),
                SecurityUtils.SUPPORTED_PROTOCOLS));
        
       // The suites come from the shared configured list as it stands at the moment of this call.
       sslEngine.setEnabledCipherSuites(intersection(sslEngine.getSupportedCipherSuites(),
                configuredSSLCipherSuites));
    }

    /**
     *
     * By default, this method configures SSLSocket to use our default cipher suites and
     * SSL protocols. The intersection of the engine's default cipher suites, protocols and
     * our supported ciphersuites and protocols are used.
     *
     * @param sslSock SSLSocket to configure
     *
     */

    public static void secure(SSLSocket sslSock) {
        // Same as the engine overload above: the full protocol list, and cipher suites from the
        // shared configured list.
        sslSock.setEnabledProtocols(intersection(sslSock.getSupportedProtocols(),
                SecurityUtils.SUPPORTED_PROTOCOLS));
        
        sslSock.setEnabledCipherSuites(intersection(sslSock.getSupportedCipherSuites(),
                configuredSSLCipherSuites));
    }
    
    /**
    *
    * By default, this method configures SSLEngine to use our default cipher suites and
    * SSL protocols. The intersection of the engine's default cipher suites, protocols and
    * our supported ciphersuites and protocols are used.
    *
    * @param sslEngine SSLEngine to configure
    * @param minTLS Minimum TLS version the SDK should use
    */
   public static void secure(SSLEngine sslEngine, TLSProtocolVersion minTLS) {
      // Example: with TLS1_2 and an engine supporting TLSv1 through TLSv1.3, only TLSv1.2 and
      // TLSv1.3 are enabled.
      sslEngine.setEnabledProtocols(intersection(sslEngine.getSupportedProtocols(),
               getSupportedProtocols(minTLS)));
       
      sslEngine.setEnabledCipherSuites(intersection(sslEngine.getSupportedCipherSuites(),
               configuredSSLCipherSuites));
   }

   /**
    *
    * By default, this method configures SSLSocket to use our default cipher suites and
    * SSL protocols. The intersection of the engine's default cipher suites, protocols and
    * our supported ciphersuites and protocols are used.
    *
    * @param sslSock SSLSocket to configure
    * @param minTLS Minimum TLS version the SDK should use
    */
   public static void secure(SSLSocket sslSock, TLSProtocolVersion minTLS) {
       // If the socket supports none of the allowed protocols, the enabled list is empty and no
       // handshake can succeed.
       sslSock.setEnabledProtocols(intersection(sslSock.getSupportedProtocols(),
                getSupportedProtocols(minTLS)));
       
       sslSock.setEnabledCipherSuites(intersection(sslSock.getSupportedCipherSuites(),
                configuredSSLCipherSuites));
   }
   
    /**
     * Helper method to obtain a group of TLS protocols supported by the SDK
     *
     * @param minTLS
     * @return
     */
    private static String[] getSupportedProtocols(TLSProtocolVersion minTLS) {
        String[] minTLSProtocols = null;
        // null maps to the full list, the same as TLS1.
        if (minTLS == null) return SUPPORTED_PROTOCOLS;
        
        switch (minTLS) {
        case TLS1:
            minTLSProtocols = SUPPORTED_PROTOCOLS;
            break;
        case TLS1_1:
            minTLSProtocols = SUPPORTED_PROTOCOLS_TLS1_1;
            break;
        case TLS1_2:
            minTLSProtocols = SUPPORTED_PROTOCOLS_TLS1_2;
            break;
        case TLS1_3:
            minTLSProtocols = SUPPORTED_PROTOCOLS_TLS1_3;
            break;
        // Any other TLSProtocolVersion value also falls back to the full list.
        default:
            minTLSProtocols = SUPPORTED_PROTOCOLS;
        }
        
        return minTLSProtocols;
    }

}

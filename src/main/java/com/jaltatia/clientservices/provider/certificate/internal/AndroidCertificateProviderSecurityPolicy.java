/*
 * Holds two trust-store settings read through getters: whether the private trust store is enabled,
 * and the trust store mode.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

/**
 * Security policy of the {@link AndroidCertificateProvider}: whether the private trust store may
 * be used, and how it combines with the system trust store. The defaults apply until the native
 * layer sets the fields from its configuration.
 */
public class AndroidCertificateProviderSecurityPolicy {

    /**
     * Enabled by default.
     */
    private boolean mPrivateTrustStoreEnabled = true;
    /**
     * By default the private trust store alone is consulted.
     */
    private TrustStoreMode mTrustStoreMode = TrustStoreMode.PRIVATE_ONLY;

    public AndroidCertificateProviderSecurityPolicy() {
    }

    /**
     * @return true if the application may populate and use a private trust store
     */
    public boolean isPrivateTrustStoreEnabled() {
        return mPrivateTrustStoreEnabled;
    }

    /**
     * @return the trust store mode
     */
    public TrustStoreMode getTrustStoreMode() {
        return mTrustStoreMode;
    }
}

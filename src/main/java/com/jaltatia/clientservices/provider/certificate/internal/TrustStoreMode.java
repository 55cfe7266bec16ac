package com.jaltatia.clientservices.provider.certificate.internal;

/**
 * Which trusted anchors validate a certificate chain when the private trust store is in use.
 */
public enum TrustStoreMode {
    /** Only the anchors of the private trust store. */
    PRIVATE_ONLY,
    /** The anchors of the private trust store, then those of the system trust store. */
    PRIVATE_AND_SYSTEM
}

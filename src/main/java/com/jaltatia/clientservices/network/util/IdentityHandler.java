package com.jaltatia.clientservices.network.util;

/**
 * Told by a key manager that the server asked for a client identity certificate and none was
 * available, so that a later TLS failure can be reported as such.
 */
public interface IdentityHandler {

    /**
     * @param wasRequested true if a client identity was requested and none was available
     */
    void setIdentityCertWasRequestedAndNull(boolean wasRequested);

    /**
     * @return true if a client identity was requested and none was available
     */
    boolean getIdentityCertWasRequestedAndNull();
}

package com.jaltatia.clientservices.provider.networkconnectivity;

import com.jaltatia.clientservices.base.NetworkType;

/**
 * Receives the network status changes that a {@link NetworkStatusReceiver} detects.
 */
interface NetworkStatusListener
{
    /**
     * Kinds of network status change.
     */
    enum NetworkChangeType
    {
        /** A network became connected after none was. */
        NETWORK_CONNECTED,
        /** The connected network was lost. */
        NETWORK_DISCONNECTED,
        /** The connection moved to another network or another address list. */
        NETWORK_SWITCHED
    }

    /**
     * The network status changed.
     * @param status kind of change
     * @param networkType type of the network now tracked
     */
    void onNetworkStatusChanged(NetworkChangeType status, NetworkType networkType);

    /**
     * The process was bound to the cellular network (true) or unbound from it (false).
     * @param isProcessBoundToCellular whether the process is now bound to cellular
     */
    void onProcessBoundToCellular(boolean isProcessBoundToCellular);
}

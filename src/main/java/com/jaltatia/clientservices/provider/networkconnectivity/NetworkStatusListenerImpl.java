/*
 * Passes network change events on to native handlers. start creates a NetworkStatusReceiverImpl
 * for the chosen network preference if none exists, starts it and registers this object as its
 * listener; stop reverses those steps and drops the receiver. Each reported status change and each
 * cellular-binding change is forwarded to the matching native method.
 */
package com.jaltatia.clientservices.provider.networkconnectivity;

import com.jaltatia.clientservices.base.NetworkType;
import com.jaltatia.clientservices.base.NetworkUtil;
import com.jaltatia.clientservices.client.Log;

class NetworkStatusListenerImpl implements NetworkStatusListener
{
    private long mNativeStorage;
    private NetworkStatusReceiver mNetworkStatusReceiver;
    private NetworkType mNetworkPreference;

    NetworkStatusListenerImpl(NetworkType eNetworkPreference)
    {
        mNetworkPreference = eNetworkPreference;
    }

    void start()
    {
        Log.d("NetworkStatusListenerImpl.start()");

        if (mNetworkStatusReceiver == null) {

            // Created only when none exists, so a start after stop builds a new receiver, while
            // repeated starts reuse the current one.
            mNetworkStatusReceiver = new NetworkStatusReceiverImpl(mNetworkPreference);
        }

        mNetworkStatusReceiver.start();
        mNetworkStatusReceiver.registerListener(this);
    }

    void stop()
    {
        Log.d("NetworkStatusListenerImpl.stop()");

        if (mNetworkStatusReceiver != null) {

            mNetworkStatusReceiver.stop();
            mNetworkStatusReceiver.unregisterListener(this);
            // Cleared so the next start creates a new receiver rather than restarting the stopped
            // one.
            mNetworkStatusReceiver = null;
        }
    }

    @Override
    public void onNetworkStatusChanged(NetworkChangeType status, NetworkType networkType)
    {
        // The result of this scan is not used.
        for (String strAddress : NetworkUtil.getIPAddressesToken()) {

            if (NetworkUtil.isIPv4Address(strAddress))
            {
                break;
            }
        }

        // Connected, disconnected and switched each map to one native call, and any other value is
        // ignored. A null status makes the switch throw NullPointerException.
        switch (status)
        {
            case NETWORK_CONNECTED:
                nativeHandleNetworkConnectivityGained();
                break;

            case NETWORK_DISCONNECTED:
                nativeHandleNetworkConnectivityLost();
                break;

            case NETWORK_SWITCHED:
                nativeHandleNetworkConnectivityAddressChanged();
                break;

            default:
                // Do nothing
                break;
        }
    }

    @Override
    public void onProcessBoundToCellular(final boolean bIsProcessBoundToCellular)
    {
        nativeHandleProcessBoundToCellular(bIsProcessBoundToCellular);
    }

    private native void nativeHandleProcessBoundToCellular(boolean isProcessBoundToCellular);

    private native void nativeHandleNetworkConnectivityAddressChanged();

    private native void nativeHandleNetworkConnectivityGained();

    private native void nativeHandleNetworkConnectivityLost();
}

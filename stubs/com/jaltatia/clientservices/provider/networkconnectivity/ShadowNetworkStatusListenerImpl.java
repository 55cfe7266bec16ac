package com.jaltatia.clientservices.provider.networkconnectivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native core's side of NetworkStatusListenerImpl: the core is told of
 * connectivity gained, lost and address changed, and of the process binding to cellular, through
 * the listener's natives; it keeps, per listener, whether it is connected, whether the process is
 * bound to cellular, and the events in the order they came.
 */
@Implements(className = "com.jaltatia.clientservices.provider.networkconnectivity.NetworkStatusListenerImpl")
public class ShadowNetworkStatusListenerImpl
{
    /** The connectivity events the core is told of. */
    public enum Event { GAINED, LOST, ADDRESS_CHANGED, BOUND_TO_CELLULAR, UNBOUND_FROM_CELLULAR }

    private boolean mConnected;
    private boolean mBoundToCellular;
    private final List<Event> mReceived = new ArrayList<>();

    @Implementation
    protected void nativeHandleProcessBoundToCellular(boolean isProcessBoundToCellular)
    {
        mBoundToCellular = isProcessBoundToCellular;
        mReceived.add(isProcessBoundToCellular ? Event.BOUND_TO_CELLULAR : Event.UNBOUND_FROM_CELLULAR);
    }

    @Implementation
    protected void nativeHandleNetworkConnectivityAddressChanged()
    {
        mReceived.add(Event.ADDRESS_CHANGED);
    }

    @Implementation
    protected void nativeHandleNetworkConnectivityGained()
    {
        mConnected = true;
        mReceived.add(Event.GAINED);
    }

    @Implementation
    protected void nativeHandleNetworkConnectivityLost()
    {
        mConnected = false;
        mReceived.add(Event.LOST);
    }

    /** @return whether the core holds the network as connected */
    public boolean isConnected()
    {
        return mConnected;
    }

    /** @return whether the core holds the process as bound to cellular */
    public boolean isBoundToCellular()
    {
        return mBoundToCellular;
    }

    /** @return the events the core was told of, in order */
    public List<Event> getReceived()
    {
        return Collections.unmodifiableList(mReceived);
    }
}

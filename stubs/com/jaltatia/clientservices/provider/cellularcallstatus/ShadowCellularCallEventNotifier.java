package com.jaltatia.clientservices.provider.cellularcallstatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native core's side of CellularCallEventNotifier: the core is told of
 * cellular call events through the notifier's natives and keeps, per notifier, the cellular call
 * state they give and the order they came in.
 */
@Implements(className = "com.jaltatia.clientservices.provider.cellularcallstatus.CellularCallEventNotifier")
public class ShadowCellularCallEventNotifier
{
    /** The cellular call state as the core holds it. */
    public enum CellularCallState { IDLE, INCOMING, ACTIVE }

    private CellularCallState mState = CellularCallState.IDLE;
    private final List<CellularCallState> mReceived = new ArrayList<>();

    @Implementation
    protected void nativeOnActiveCall()
    {
        receive(CellularCallState.ACTIVE);
    }

    @Implementation
    protected void nativeOnIncomingCall()
    {
        receive(CellularCallState.INCOMING);
    }

    @Implementation
    protected void nativeOnDisconnectedCall()
    {
        receive(CellularCallState.IDLE);
    }

    private void receive(CellularCallState state)
    {
        mState = state;
        mReceived.add(state);
    }

    /** @return the cellular call state the core was last told of */
    public CellularCallState getState()
    {
        return mState;
    }

    /** @return the states the core was told of, in order */
    public List<CellularCallState> getReceived()
    {
        return Collections.unmodifiableList(mReceived);
    }
}

package com.jaltatia.clientservices.provider.cellularcallstatus;

/**
 * Receives the changes of the cellular call state that a {@link CellularCallMonitor} detects.
 */
public interface CellularCallEventListener
{
    /**
     * A cellular call became active (off-hook).
     */
    void onActiveCall();

    /**
     * A cellular call is ringing.
     */
    void onIncomingCall();

    /**
     * No cellular call is present any more.
     */
    void onDisconnectedCall();
}

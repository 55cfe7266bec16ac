package com.jaltatia.clientservices.provider.cellularcallstatus;

/**
 * Watches the cellular call state of the device and tells its {@link CellularCallEventListener}s
 * of each change.
 */
interface CellularCallMonitor
{
    /**
     * Register a listener to be notified when the presence of a cellular call changes.
     * @param listener listener to add to the notification list
     */
    void addListener(CellularCallEventListener listener);

    /**
     * Unregister a listener previously registered with addListener().
     * @param listener listener to remove from the notification list
     */
    void removeListener(CellularCallEventListener listener);

    /**
     * Starts watching the cellular call state.
     */
    void startMonitoring();

    /**
     * Stops watching the cellular call state.
     */
    void stopMonitoring();

    /**
     * @return true if any cellular call is present
     */
    boolean hasCellularCalls();
}

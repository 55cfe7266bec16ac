package com.jaltatia.clientservices.provider.networkconnectivity;

/**
 * Watches the network connectivity of the device and tells its {@link NetworkStatusListener}s of
 * each change.
 */
interface NetworkStatusReceiver
{
    /**
     * Starts listening for changes in network conditions.
     */
    void start();

    /**
     * Stops listening for changes in network conditions.
     */
    void stop();

    /**
     * Adds a listener to the set of registered listeners.
     * @param listener the listener to register
     */
    void registerListener(NetworkStatusListener listener);

    /**
     * Removes a listener from the set of registered listeners.
     * @param listener the listener to unregister
     */
    void unregisterListener(NetworkStatusListener listener);
}

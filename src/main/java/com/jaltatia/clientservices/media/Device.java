package com.jaltatia.clientservices.media;

/**
 * Device-wide settings of the media engine.
 *
 * @see MediaServicesInstance#getDeviceInterface()
 */
public interface Device
{
    /**
     * Starts sending voice monitoring (VMON) reports to the given destination.
     *
     * @param host the address of the VMON server.
     * @param port the port of the VMON server.
     */
    void enableVmon(String host, int port);

    /**
     * Stops sending voice monitoring reports.
     */
    void disableVmon();

    /**
     * Tells the media engine whether the application runs in the background.
     *
     * @param backgroundStatus true when the application is in the background.
     */
    void setApplicationBackgroundStatus(boolean backgroundStatus);
}

/*
 * Callback pair for a mobile link: a connection delivers the
 * ConferenceMobileLinkConnectionDetails, a disconnection a flag telling whether the room system's
 * call ended too.
 */
package com.jaltatia.clientservices.call.conference;

/**
 * Receives the connection changes of a {@link ConferenceMobileLink}.
 */
public interface ConferenceMobileLinkListener
{
    void onConferenceMobileLinkConnected(ConferenceMobileLink conferenceMobileLink, ConferenceMobileLinkConnectionDetails connectionDetails);

    /**
     * @param ended true if the room system's call ended with the link
     */
    void OnConferenceMobileLinkDisconnected(ConferenceMobileLink conferenceMobileLink, boolean ended);
}

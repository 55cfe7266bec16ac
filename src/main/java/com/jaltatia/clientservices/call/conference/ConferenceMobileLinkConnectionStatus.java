/*
 * Four link states: the two stable ones and the two transitions between them.
 */
package com.jaltatia.clientservices.call.conference;

/**
 * Connection status of a {@link ConferenceMobileLink}.
 */
public enum ConferenceMobileLinkConnectionStatus
{
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}

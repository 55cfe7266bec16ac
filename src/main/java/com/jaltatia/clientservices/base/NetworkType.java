package com.jaltatia.clientservices.base;

/**
 * Kind of the network the device is attached to.
 */
public enum NetworkType {
    /** A local network: Wi-Fi or Ethernet. */
    LAN,
    /** A wide area network: mobile data and every other connected type. */
    WAN,
    /** No connected network. */
    NONE
}

package com.jaltatia.clientservices.user;

/**
 * The IP address families a user sends media over.
 */
public enum MediaAddressMode
{
    /** IPv4 addresses only. */
    IPV4,
    /** IPv6 addresses only. */
    IPV6,
    /** Both IPv6 and IPv4 addresses are considered. */
    BOTH
}

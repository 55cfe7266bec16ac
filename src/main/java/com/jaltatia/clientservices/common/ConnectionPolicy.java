package com.jaltatia.clientservices.common;

/**
 * Connection policy of a SIP user; the core reads it.
 */
public class ConnectionPolicy {
}

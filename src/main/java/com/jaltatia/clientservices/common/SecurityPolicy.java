package com.jaltatia.clientservices.common;

/**
 * Signaling or media security policy of a SIP user; the core reads it.
 */
public class SecurityPolicy {
}

package com.jaltatia.clientservices.common;

/**
 * Layer 2 priority marking of the packets the SDK sends.
 */
public enum Layer2PriorityMarking {
    /** No priority. */
    BEST_EFFORT
}

/*
 * Pairs each TLS version with its standard protocol name. convert compares the text with both the
 * constant name and the protocol name, ignoring case, so "tls1_2" and "TLSv1.2" both give TLS1_2.
 * Null or unmatched text falls through the loop to TLS1.
 */
package com.jaltatia.clientservices.common;

/**
 * Minimum TLS protocol version the SDK uses.
 */
public enum TLSProtocolVersion {
    TLS1("TLSv1"),
    TLS1_1("TLSv1.1"),
    TLS1_2("TLSv1.2"),
    TLS1_3("TLSv1.3");

    private final String mProtocolName;

    TLSProtocolVersion(String protocolName) {
        mProtocolName = protocolName;
    }

    /**
     * Converts a version given by the core, either as a constant name ("TLS1_2") or as a protocol
     * name ("TLSv1.2").
     *
     * @param version the version text
     * @return the version, or TLS1 when the text names none
     */
    public static TLSProtocolVersion convert(String version) {
        for (TLSProtocolVersion tls : values()) {
            if (tls.name().equalsIgnoreCase(version) || tls.mProtocolName.equalsIgnoreCase(version)) {
                return tls;
            }
        }
        return TLS1;
    }
}

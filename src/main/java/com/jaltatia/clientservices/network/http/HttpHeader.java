/*
 * Immutable name and value pair whose toString gives the header line form, for example "Accept:
 * text/html".
 */
package com.jaltatia.clientservices.network.http;

/**
 * One header of an HTTP response: a name and its value.
 */
class HttpHeader {
    private final String name;
    private final String value;

    HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}

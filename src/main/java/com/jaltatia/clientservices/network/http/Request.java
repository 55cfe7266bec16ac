/*
 * Holds the description of one outgoing HTTP call: a parsed URI, an upper-cased method, a header
 * map, optional basic credentials, a timeout and an optional body stream. Both constructors parse
 * and check eagerly, so a malformed URI or an unknown method fails when the object is built rather
 * than when it is sent. The remaining fields are filled through setters and read back through the
 * getters.
 */
package com.jaltatia.clientservices.network.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

class Request {
    private URI uri;
    private RequestType method;
    private Map<String, String> headers = new HashMap<String, String>();
    private String username;
    private String password;
    private int timeout;
    private InputStream inputStream;

    Request(String uri, String method) throws URISyntaxException {
        this.uri = new URI (uri);
        // The method is upper-cased before lookup, so "post" maps to POST. A name outside
        // RequestType throws IllegalArgumentException, and a null method throws
        // NullPointerException.
        this.method = RequestType.valueOf(method.toUpperCase());
    }

    Request(String uri, String method, String username, String password) throws URISyntaxException {
        this.uri = new URI (uri);
        this.method = RequestType.valueOf(method.toUpperCase());
        this.username = username;
        this.password = password;
    }

    URI getUri() { return uri; }
    RequestType getMethod() { return method; }
    /**
     * Header names are case-sensitive keys. Adding "Cookie" and then "cookie" keeps both entries,
     * while repeating the exact name replaces the earlier value.
     */
    void addHeader(String name, String value) { headers.put(name, value); }
    Map<String, String> getHeaders() { return headers; }
    String getUsername() { return username; }
    String getPassword() { return password; }

    int getTimeout() {
        return timeout;
    }

    void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    InputStream getInputStream() {
        return inputStream;
    }

    void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Request{");
        builder.append("\nmethod=").append(this.method);
        builder.append(", uri=").append(this.uri);

        // available() only estimates the bytes readable without blocking, so dataSize may differ
        // from the full body length. It stays 0 when there is no stream or when the call fails.
        int size = 0;
        try {
            if (this.inputStream != null) {
                size = this.inputStream.available();
            }
        } catch (IOException e) {
            // Do nothing
        }
        builder.append(", dataSize=").append(size);

        for (Map.Entry<String, String> e: headers.entrySet()) {
            // Authorization and Cookie headers are skipped in any letter case, so their values
            // never appear in this text.
            if (e.getKey().equalsIgnoreCase("Authorization") ||
                e.getKey().equalsIgnoreCase("Cookie")) {
                continue;
            }
            builder.append("\n").append(e.getKey()).append(", ").append(e.getValue());
        }
        builder.append('}');
        return builder.toString();
    }

    enum RequestType {GET, POST, PUT, DELETE, OPTIONS, HEAD, TRACE}

}

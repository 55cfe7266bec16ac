/*
 * Carries the outcome of one HTTP exchange: the status code, the raw body bytes, headers copied
 * out of the Apache Header objects, the redirects followed, and the proxy used. The four-argument
 * constructor records a direct connection. The proxy variant chains to it and then overwrites the
 * proxy fields.
 */
package com.jaltatia.clientservices.network.http;

import android.util.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

class Response {

    private int responseCode;
    private byte[] response;
    private List<HttpHeader> headersList;
    private String proxyAddress;
    private int proxyPort=0;
    private String proxyType;
    private List<Pair<Integer, URI>> redirectionHistory;

    Response(int responseCode, byte[] response, Header[] headers,
             List<Pair<Integer, URI>> redirectionHistory){
        this.responseCode = responseCode;
        this.response = response;
        this.redirectionHistory = redirectionHistory;
        headersList = new ArrayList<>();
        // headers must be non-null; an empty array yields an empty list. Each Header's name and
        // value are copied into a new HttpHeader.
        for (Header header : headers) {
            headersList.add(new HttpHeader(header.getName(), header.getValue()));
        }
        // This is the default for the no-proxy constructor; proxyAddress stays null and proxyPort
        // stays 0.
        this.proxyType="DIRECT";
    }

    Response(int responseCode, byte[] response, Header[] headers,
             List<Pair<Integer, URI>> redirectionHistory,
             String proxyAddress, int proxyPort, String proxyType){
        this(responseCode, response, headers, redirectionHistory);
        this.proxyAddress= proxyAddress;
        this.proxyPort=proxyPort;
        this.proxyType=proxyType;
    }

    int getResponseCode() { return responseCode; }
    byte[] getResponse() { return response; }

    @Override
    public String toString() {
        return "Response{" + "responseCode=" + responseCode
                + ", response='" + response + '\''
                + ", headersList=" + headersList + '}';
    }

}

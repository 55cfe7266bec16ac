/*
 * A plain holder for the HTTP status code and body text of one REST call; the fields stay 0 and
 * null until the setters run.
 */
package com.jaltatia.ocs.Base.Rest;

/**
 * The status code and body of a REST answer.
 */
public class RestResponse {
    private int responseCode;
    private String response;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "RestResponse [responseCode=" + responseCode + ", response=" + response + "]";
    }
}

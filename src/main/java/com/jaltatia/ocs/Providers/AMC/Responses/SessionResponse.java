/*
 * workRequestId has a getter but no setter, so code outside this class cannot set it through a
 * method; amcRoutepoint can be set. toString prints both values for logging.
 */
package com.jaltatia.ocs.Providers.AMC.Responses;

/**
 * The AMC server's answer to a created session: its work request id and the route point to call.
 */
public class SessionResponse {
    private String workRequestId;
    private String amcRoutepoint;

    public String getWorkRequestId() {
        return workRequestId;
    }

    public String getAmcRoutepoint() {
        return amcRoutepoint;
    }

    public void setAmcRoutepoint(String amcRoutepoint) {
        this.amcRoutepoint = amcRoutepoint;
    }

    @Override
    public String toString() {
        return "SessionResponse [workRequestId=" + workRequestId + ", amcRoutepoint=" + amcRoutepoint + "]";
    }
}

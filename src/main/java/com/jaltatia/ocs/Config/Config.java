/*
 * Holds these values in final fields that the constructor sets once, so a Config cannot change
 * after it is built; toString lists all four values for logging.
 */
package com.jaltatia.ocs.Config;

/**
 * Where the AMC REST server is: host, port, HTTP or HTTPS, and an optional path that replaces
 * the default sessions path.
 */
public class Config {
    private final String restUrl;
    private final int port;
    private final boolean secure;
    private final String urlPath;

    /**
     * Performs no checks: a null restUrl or urlPath and any port number are stored exactly as
     * given.
     */
    public Config(String restUrl, int port, boolean secure, String urlPath) {
        this.restUrl = restUrl;
        this.port = port;
        this.secure = secure;
        this.urlPath = urlPath;
    }

    public String getRestUrl() {
        return restUrl;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getUrlPath() {
        return urlPath;
    }

    @Override
    public String toString() {
        return "Config [restUrl=" + restUrl + ", port=" + port + ", secure=" + secure + ", urlPath=" + urlPath + "]";
    }
}

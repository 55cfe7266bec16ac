/*
 * Keeps the gateway address, port, HTTPS flag and URL path in final fields that the constructor
 * sets once, with no validation. A null address or path is stored as given, and no setter can
 * change a value later; unlike Config, the class has no toString.
 */
package com.jaltatia.ocs.Config;

/**
 * Where the web gateway that calls are placed through is.
 */
public class WebGatewayConfiguration {
    private final String webGatewayAddress;
    private final int port;
    private final boolean secure;
    private final String webGatewayUrlPath;

    public WebGatewayConfiguration(String webGatewayAddress, int port, boolean secure, String webGatewayUrlPath) {
        this.webGatewayAddress = webGatewayAddress;
        this.port = port;
        this.secure = secure;
        this.webGatewayUrlPath = webGatewayUrlPath;
    }

    public String getWebGatewayAddress() {
        return webGatewayAddress;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getWebGatewayUrlPath() {
        return webGatewayUrlPath;
    }
}

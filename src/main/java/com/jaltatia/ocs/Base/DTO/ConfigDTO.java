/*
 * Process-wide holder of the SDK settings. AudioCallActivity sets the application and the AMC and
 * web gateway configurations in onCreate, and the auth token just before it creates the
 * interaction. Each field is a plain reference with no checks, so a null, such as a token that
 * could not be fetched, is stored as given.
 */
package com.jaltatia.ocs.Base.DTO;

import android.app.Application;

import com.jaltatia.ocs.Config.Config;
import com.jaltatia.ocs.Config.WebGatewayConfiguration;

/**
 * The process-wide SDK configuration that the app sets before it creates an interaction.
 */
public class ConfigDTO {
    private static ConfigDTO instance;

    private Application application;
    private Config config;
    private WebGatewayConfiguration webGatewayConfiguration;
    private String authToken;

    private ConfigDTO() {
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the fields themselves
     * are read and written without locking.
     */
    public static synchronized ConfigDTO getInstance() {
        if (instance == null) {
            instance = new ConfigDTO();
        }
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * @return The AMC server configuration.
     */
    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public WebGatewayConfiguration getWebGatewayConfiguration() {
        return webGatewayConfiguration;
    }

    public void setWebGatewayConfiguration(WebGatewayConfiguration webGatewayConfiguration) {
        this.webGatewayConfiguration = webGatewayConfiguration;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}

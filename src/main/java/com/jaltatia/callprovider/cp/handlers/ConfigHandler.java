/*
 * Both configurations are built once in the constructor, and every getter returns the same
 * instance. A caller that changes a returned object therefore changes what later callers receive.
 * The client configuration keeps its defaults, and the user configuration only enables HTTP.
 */
package com.jaltatia.callprovider.cp.handlers;

import com.jaltatia.clientservices.client.ClientConfiguration;
import com.jaltatia.clientservices.provider.http.HTTPUserConfiguration;
import com.jaltatia.clientservices.user.UserConfiguration;

/**
 * Builds the configurations the provider starts the client services with: the client's, and the
 * anonymous user that calls through the web gateway (HTTP), with no SIP account.
 */
public class ConfigHandler {

    private final ClientConfiguration mClientConfiguration;
    private final UserConfiguration mAnonymousUserConfiguration;

    public ConfigHandler() {
        mClientConfiguration = new ClientConfiguration();

        HTTPUserConfiguration httpUserConfiguration = new HTTPUserConfiguration();
        httpUserConfiguration.setEnabled(true);
        mAnonymousUserConfiguration = new UserConfiguration();
        mAnonymousUserConfiguration.setHTTPUserConfiguration(httpUserConfiguration);
    }

    public ClientConfiguration getClientConfig() {
        return mClientConfiguration;
    }

    public UserConfiguration getAnonymousUserConfig() {
        return mAnonymousUserConfiguration;
    }
}

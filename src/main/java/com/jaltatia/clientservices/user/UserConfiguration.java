/*
 * Holds one HTTPUserConfiguration, created with its defaults. The getter returns that same object,
 * so edits made through it change this configuration.
 */
package com.jaltatia.clientservices.user;

import com.jaltatia.clientservices.provider.http.HTTPUserConfiguration;

/**
 * Configuration of a {@link User}: the gateway (HTTP) user it registers as, with the core's
 * defaults until set.
 */
public class UserConfiguration
{
    private HTTPUserConfiguration mHTTPUserConfiguration = new HTTPUserConfiguration();

    public HTTPUserConfiguration getHTTPUserConfiguration()
    {
        return mHTTPUserConfiguration;
    }

    public void setHTTPUserConfiguration(HTTPUserConfiguration httpUserConfiguration)
    {
        // Replaces the held object; whatever is passed, null included, is returned by the getter
        // from then on.
        mHTTPUserConfiguration = httpUserConfiguration;
    }
}

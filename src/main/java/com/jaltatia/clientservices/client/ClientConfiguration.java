package com.jaltatia.clientservices.client;

import com.jaltatia.clientservices.provider.http.HTTPClientConfiguration;
import com.jaltatia.clientservices.provider.media.MediaConfiguration;

/**
 * Configuration of a {@link Client}. The client makes its media engine from the media
 * configuration; the core reads the rest. Each part starts with the core's defaults.
 */
public class ClientConfiguration {

    private MediaConfiguration mMediaConfiguration = new MediaConfiguration();
    private HTTPClientConfiguration mHTTPClientConfiguration = new HTTPClientConfiguration();

    public MediaConfiguration getMediaConfiguration() {
        return mMediaConfiguration;
    }

    public void setMediaConfiguration(MediaConfiguration mediaConfiguration) {
        mMediaConfiguration = mediaConfiguration;
    }

    public HTTPClientConfiguration getHTTPClientConfiguration() {
        return mHTTPClientConfiguration;
    }

    public void setHTTPClientConfiguration(HTTPClientConfiguration httpClientConfiguration) {
        mHTTPClientConfiguration = httpClientConfiguration;
    }
}

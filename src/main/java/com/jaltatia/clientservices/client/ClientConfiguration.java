/*
 * Holds the one MediaConfiguration a Client reads in its constructor. The field is set at
 * construction and has no setter, so callers change settings through the returned object.
 */
package com.jaltatia.clientservices.client;

import com.jaltatia.clientservices.provider.media.MediaConfiguration;

/**
 * Configuration of a {@link Client}. The client makes its media engine from the media
 * configuration, which starts with the core's defaults.
 */
public class ClientConfiguration {

    private MediaConfiguration mMediaConfiguration = new MediaConfiguration();

    public MediaConfiguration getMediaConfiguration() {
        return mMediaConfiguration;
    }
}

/*
 * Static pass-throughs that let client code query the platform without using the media package
 * directly. One asks the media engine about the device type; the other reads a system property
 * through the media Utils. The private constructor keeps the class from being instantiated.
 */
package com.jaltatia.clientservices.client;

import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.Utils;

/**
 * Facts about the platform the SDK runs on.
 */
public final class PlatformUtils {

    private PlatformUtils() {
        // Avoid instantiation
    }

    /**
     * @return true on a Jaltatia Vantage device, as the media engine detects it
     */
    public static boolean isVantagePlatform() {
        return MediaServicesInstance.IsVantagePlatform();
    }

    /**
     * Retrieves a system property value according to the key specified.
     *
     * @param key system property key
     * @return the system property value, or an empty string if not found for any reason
     */
    public static String getSystemProperty(String key) {
        return Utils.getSystemProperty(key);
    }
}

package com.jaltatia.clientservices.client;

import java.lang.reflect.Method;

/**
 * Facts about the platform the SDK runs on.
 */
public final class PlatformUtils {

    private PlatformUtils() {
        // Avoid instantiation
    }

    /**
     * @return true on a Jaltatia Vantage device, as the core detects it
     */
    public static boolean isVantagePlatform() {
        return nativeIsVantagePlatform();
    }

    /**
     * Retrieves a system property value according to the key specified.
     *
     * @param key system property key
     * @return the system property value, or an empty string if not found for any reason
     */
    public static String getSystemProperty(String key) {
        String retString = "";
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            retString = (String) get.invoke(null, key);
        } catch (Exception e) {
            Log.w("Cannot read system property " + key, e);
        }
        return retString == null ? "" : retString;
    }

    private static native boolean nativeIsVantagePlatform();
}

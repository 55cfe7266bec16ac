package com.jaltatia.clientservices.provider;

import com.jaltatia.clientservices.provider.http.HTTPUserConfiguration;
import com.jaltatia.clientservices.provider.sip.SIPUserConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Stand-in for the native core's defaults of the configuration holders that hold collections
 * (initializeWithNativeConfiguration of the SIP and HTTP user configurations): a fresh holder as
 * the core gives it, each list, set or map that its constructor left unset is empty; the other
 * fields keep what its constructor gave them, but for the one default the SIP user's javadoc
 * gives: 1 controlling endpoint. The other holders (SIP client and agent, HTTP
 * client, media, download service) hold no collection: the native call's default of doing nothing
 * already leaves them as fresh.
 */
public class ShadowNativeConfiguration {

    @RealObject
    Object mHolder;

    void initialize() throws IllegalAccessException {
        for (Field field : mHolder.getClass().getDeclaredFields()) {
            Class<?> type = field.getType();
            if (Modifier.isStatic(field.getModifiers())
                    || !Collection.class.isAssignableFrom(type) && !Map.class.isAssignableFrom(type)) {
                continue;
            }
            field.setAccessible(true);
            if (field.get(mHolder) != null) {
                continue;
            }
            if (type.isAssignableFrom(ArrayList.class)) {
                field.set(mHolder, new ArrayList<>());
            } else if (type.isAssignableFrom(HashSet.class)) {
                field.set(mHolder, new HashSet<>());
            } else if (type.isAssignableFrom(HashMap.class)) {
                field.set(mHolder, new HashMap<>());
            }
        }
    }

    @Implements(SIPUserConfiguration.class)
    public static class SIPUser extends ShadowNativeConfiguration {
        @Implementation
        protected void initializeWithNativeConfiguration() throws IllegalAccessException {
            initialize();
            ((SIPUserConfiguration) mHolder).setMaxNumberOfControllingEndpoints(1);
        }
    }

    @Implements(HTTPUserConfiguration.class)
    public static class HTTPUser extends ShadowNativeConfiguration {
        @Implementation
        protected void initializeWithNativeConfiguration() throws IllegalAccessException {
            initialize();
        }
    }
}

/*
 * Checks that an HTTP user configuration returns what is set on it and on its nested HTTP client
 * configuration. It also checks that the core receives the media encryption list as an array in
 * the order set. That array form is private, so coreReadsEncryption reaches it by reflection.
 */
package com.jaltatia.clientservices.provider.http;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.clientservices.call.MediaEncryptionType;
import com.jaltatia.clientservices.user.MediaAddressMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * C22 (HTTP): what the application sets on a user configuration and its nested client
 * configuration is what it and the core read back.
 */
@RunWith(RobolectricTestRunner.class)
public class HTTPUserConfigurationTest {

    @Test
    public void holdsWhatIsSetWithItsNestedClientConfigurationAndEncryptionList() {
        HTTPUserConfiguration user = new HTTPUserConfiguration();
        // A new configuration starts with an empty list rather than null.
        assertTrue(user.getMediaEncryptionTypeList().isEmpty());
        user.setEnabled(true);
        user.setMediaAddressMode(MediaAddressMode.IPV6);
        user.getHTTPClientConfiguration().setResponseTimeout(30);
        // Integer.MAX_VALUE reads back unchanged, so the fast timeout is stored as a full int,
        // without clamping.
        user.getHTTPClientConfiguration().setFastResponseTimeout(Integer.MAX_VALUE);
        List<MediaEncryptionType> encryption = asList(MediaEncryptionType.AES_256_HMAC_SHA1_32,
                MediaEncryptionType.AES_128_HMAC_SHA1_80);
        user.setMediaEncryptionTypeList(encryption);

        assertTrue(user.isEnabled());
        assertEquals(MediaAddressMode.IPV6, user.getMediaAddressMode());
        assertEquals(30, user.getHTTPClientConfiguration().getResponseTimeout());
        assertEquals(Integer.MAX_VALUE, user.getHTTPClientConfiguration().getFastResponseTimeout());
        assertEquals(encryption, user.getMediaEncryptionTypeList());
        // Order is kept: the 256-bit entry comes before the 128-bit one, as in the list set.
        assertArrayEquals(encryption.toArray(), coreReadsEncryption(user));
    }

    /** What the core reads: the private array form of the encryption list. */
    private static Object[] coreReadsEncryption(HTTPUserConfiguration user) {
        // The private method is looked up by name at run time, so renaming it breaks this test
        // only when the test runs.
        return ReflectionHelpers.callInstanceMethod(user, "getMediaEncryptionTypeListAsArray");
    }
}

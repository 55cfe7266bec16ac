/*
 * Checks that values set on a SIP user configuration and on its nested client and agent
 * configurations read back unchanged. It also covers the array form of the media encryption list
 * that the core reads, and the handling of emergency numbers. The encryption list is kept by
 * reference. The emergency number set and the ordered list are copied when set and returned
 * read-only.
 */
package com.jaltatia.clientservices.provider.sip;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jaltatia.clientservices.call.MediaEncryptionType;
import com.jaltatia.clientservices.common.Layer2PriorityMarking;
import com.jaltatia.clientservices.user.SignalingAddressMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * C22 (SIP): what the application sets on a user configuration and its nested client and agent
 * configurations is what it and the core read back.
 */
@RunWith(RobolectricTestRunner.class)
public class SIPUserConfigurationTest {

    @Test
    public void holdsWhatIsSetWithItsNestedConfigurationsAndEncryptionList() {
        SIPUserConfiguration user = new SIPUserConfiguration();
        user.setUserId("sip:4711@example.org");
        user.setSignalingAddressMode(SignalingAddressMode.BOTH);
        user.getSIPClientConfiguration().setRegistrationTimeout(3600);
        user.getSIPClientConfiguration().setLayer2PriorityMarking(Layer2PriorityMarking.BEST_EFFORT);
        user.getSIPAgentConfiguration().setEnabled(true);
        List<MediaEncryptionType> encryption = new ArrayList<>(asList(
                MediaEncryptionType.AES_128_HMAC_SHA1_80, MediaEncryptionType.UNENCRYPTED));
        user.setMediaEncryptionTypeList(encryption);

        assertEquals("sip:4711@example.org", user.getUserId());
        assertEquals(SignalingAddressMode.BOTH, user.getSignalingAddressMode());
        assertEquals(3600, user.getSIPClientConfiguration().getRegistrationTimeout());
        assertEquals(Layer2PriorityMarking.BEST_EFFORT, user.getSIPClientConfiguration().getLayer2PriorityMarking());
        assertTrue(user.getSIPAgentConfiguration().isEnabled());
        // assertSame shows that the configuration keeps the caller's own list, so later changes to
        // that list show through.
        assertSame(encryption, user.getMediaEncryptionTypeList());
        // The array keeps the list's order and holds UNENCRYPTED as an ordinary entry.
        assertArrayEquals(encryption.toArray(), coreReadsEncryption(user));

        SIPClientConfiguration replaced = new SIPClientConfiguration();
        // The setter swaps in the given object rather than copying values into the old one.
        user.setSIPClientConfiguration(replaced);
        assertSame(replaced, user.getSIPClientConfiguration());
    }

    @Test
    public void aFreshUserHasTheCoreDefaultsAndAnUnsetEncryptionListGivesTheCoreNull() {
        SIPUserConfiguration user = new SIPUserConfiguration();
        // A fresh user allows at most one controlling endpoint.
        assertEquals(1, user.getMaxNumberOfControllingEndpoints());
        assertTrue(user.getEmergencyNumbers().isEmpty());
        assertTrue(user.getEmergencyNumbersOrdered().isEmpty());
        assertTrue(user.getMediaEncryptionTypeList().isEmpty());
        // An empty list gives the core an empty array; only a list set to null gives it null.
        assertEquals(0, coreReadsEncryption(user).length);
        user.setMediaEncryptionTypeList(null);
        assertNull(coreReadsEncryption(user));
    }

    @Test
    public void emergencyNumbersAreCopiedAndReadOnly() {
        SIPUserConfiguration user = new SIPUserConfiguration();
        Set<String> numbers = new HashSet<>(asList("112", "911"));
        // The ordered list keeps duplicates and order, with 911 appearing twice.
        List<String> ordered = new ArrayList<>(asList("911", "112", "911"));
        user.setEmergencyNumbers(numbers);
        user.setEmergencyNumbersOrdered(ordered);
        // Changing the caller's collections after setting them leaves the configuration unchanged,
        // showing that the setters copy.
        numbers.add("999");
        ordered.clear();

        assertEquals(new HashSet<>(asList("112", "911")), user.getEmergencyNumbers());
        assertEquals(asList("911", "112", "911"), user.getEmergencyNumbersOrdered());
        // Both getters return unmodifiable collections, so callers cannot alter the stored
        // numbers.
        assertThrows(UnsupportedOperationException.class, () -> user.getEmergencyNumbers().add("999"));
        assertThrows(UnsupportedOperationException.class, () -> user.getEmergencyNumbersOrdered().clear());
        // The failed add did not change the stored set.
        assertFalse(user.getEmergencyNumbers().contains("999"));
    }

    /** What the core reads: the private array form of the encryption list. */
    private static Object[] coreReadsEncryption(SIPUserConfiguration user) {
        // The private method is found by name at run time.
        return ReflectionHelpers.callInstanceMethod(user, "getMediaEncryptionTypeListAsArray");
    }
}

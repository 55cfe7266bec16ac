/*
 * Builds Challenge objects the way the core hands them over and checks what a credential provider
 * reads from them, how they compare, and how UserCredential keeps its data. The helper fixes both
 * host strings, the four flags and one DIGEST realm list, varying only location, failure count and
 * request ID. That lets equality be shown to rest on the request ID and not on failures.
 */
package com.jaltatia.clientservices.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltatia.clientservices.credentials.Challenge.AuthorizationMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** C23: the challenge the core hands to an application's credential provider. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    /**
     * The four flags are positional; the toString below shows which two of them are set.
     */
    private static Challenge challenge(String location, int failures, int requestId) {
        Map<AuthorizationMethod, List<String>> realms = new EnumMap<>(AuthorizationMethod.class);
        // The first DIGEST realm is the one toString reports as realm and the provider picks.
        realms.put(AuthorizationMethod.DIGEST, Arrays.asList("sip.example.com", "voice"));
        return new Challenge("sip.example.com", "proxy.example.com", location, true, true, false, false,
                failures, requestId, realms);
    }

    @Test
    public void providerAnswersFromWhatTheChallengeAccepts() {
        Challenge challenge = challenge("https://portal.example.com/login", 2, 7);
        // Answers with a username and password only when the challenge accepts them, and otherwise
        // returns null.
        CredentialProvider provider = new CredentialProvider() {
            @Override
            public UserCredential onAuthenticationChallenge(Challenge c) {
                return c.isUsernamePasswordSupported()
                        ? new UserCredential("alice", "secret", c.getRealms(AuthorizationMethod.DIGEST).get(0)) : null;
            }
        };
        assertEquals(new UserCredential("alice", "secret", "sip.example.com"),
                provider.onAuthenticationChallenge(challenge));
        assertEquals(7, challenge.getRequestId());
        assertEquals(URI.create("https://portal.example.com/login"), challenge.getLocation());
        // A method with no entry gives an empty list, not null.
        assertEquals(Collections.emptyList(), challenge.getRealms(AuthorizationMethod.BEARER));
        // Request ID, first realm, the second constructor string as host, location, accepted forms
        // and failure count, in that order.
        assertEquals("Challenge {requestid \"7\", realm \"sip.example.com\", host \"proxy.example.com\", "
                + "location \"https://portal.example.com/login\", username/password accepted, hash accepted, "
                + "2 failures}", challenge.toString());
    }

    @Test
    public void sameRequestIsEqualWhateverItsFailureCount() {
        Challenge first = challenge("https://portal.example.com/login", 0, 7);
        Challenge again = challenge("https://portal.example.com/login", 3, 7);
        // The failure count is ignored by equals and hashCode, so a retried challenge for the same
        // request matches the first.
        assertEquals(first, again);
        assertEquals(first.hashCode(), again.hashCode());
        assertNotEquals(first, challenge("https://portal.example.com/login", 0, 8));
        // A location that cannot be parsed yields null instead of throwing.
        assertNull(challenge("not a uri", 0, 7).getLocation());
        assertNull(challenge("", 0, 7).getLocation());
    }

    @Test
    public void credentialHidesItsSecretsAndKeepsItsOwnExpiry() {
        java.util.Date expiry = new java.util.Date(1000);
        // The constructor keeps its own copy of the date: changing the caller's Date afterwards
        // leaves the expiry at 1000.
        UserCredential token = new UserCredential("token", expiry);
        expiry.setTime(2000);
        assertEquals(1000, token.getCredentialExpiry().getTime());
        String text = new UserCredential("alice", "secret", "example.com", "ha1", expiry).toString();
        // toString shows the username and the expiry in milliseconds, never the password or ha1.
        assertTrue(text, text.contains("username: 'alice'") && text.contains("CredentialExpiry: '2000'"));
        assertTrue(text, !text.contains("secret") && !text.contains("ha1"));
        // Equality takes the password into account.
        assertNotEquals(new UserCredential("alice", "secret"), new UserCredential("alice", "other"));
    }
}

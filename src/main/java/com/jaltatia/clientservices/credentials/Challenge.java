package com.jaltatia.clientservices.credentials;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Parameters describing a request to provide/confirm user credentials.
 * Entity requesting user credentials may establish (realm, host)
 * based policy.
 */
public class Challenge {
    /**
     * Specifies the authorization method for that realms needed for this challenge.
     */
    public enum AuthorizationMethod {
        BASIC,
        DIGEST,
        NEGOTIATE,
        PORTAL_USER_TOKEN,
        BEARER
    }

    /**
     * The credential realm requested.
     */
    private final String mRealm;

    /**
     * The host requesting the credentials.
     */
    private final String mHost;

    /**
     * Indicates if a credential hash is acceptable in response to the credential request.
     */
    private final boolean mHashCredentialSupported;

    /**
     * Indicates if portal user token is acceptable in response to the credential request.
     */
    private final boolean mPortalUserTokenSupported;

    /**
     * The number of times this realm has been used previously to request user credentials.
     */
    private final int mFailureCount;

    /**
     * The unique id associated with this the challenge request.
     */
    private final int mRequestId;

    /**
     * Indicates if an AuthToken is acceptable in response to the credential request.
     */
    private final boolean mAuthTokenSupported;

    /**
     * Indicates if a username and password are acceptable in response to the credential request.
     */
    private final boolean mUsernamePasswordSupported;

    /**
     * Location URL.
     */
    private URI mLocation;

    /**
     * [authorization method -> list of realms].
     */
    private final Map<AuthorizationMethod, List<String>> mRealmsMap;

    /**
     * Creates a new Challenge instance.
     * @param realm The realm name that model a protected area on a Web server.
     * @param host The host name.
     * @param location location URL.
     * @param usernamePasswordSupported Flag indicating whether a username and password are accepted.
     * @param hashCredentialSupported Flag indicating whether a credential hash is accepted.
     * @param portalUserTokenSupported Flag indicating whether a portal user token is accepted.
     * @param authTokenSupported Flag indicating whether an authentication token is accepted.
     * @param failureCount  The number of times this realm has been used previously to request user credential.
     * @param requestId The unique id associated with this the challenge request.
     * @param realmsMap [authorization method -> list of realms].
     */
    public Challenge(final String realm, final String host, final String location,
            final boolean usernamePasswordSupported, final boolean hashCredentialSupported,
            final boolean portalUserTokenSupported, final boolean authTokenSupported, final int failureCount,
            final int requestId, final Map<AuthorizationMethod, List<String>> realmsMap) {
        // The flags, failure count and request id are stored as given, with no range check; a
        // negative failure count is accepted.
        mRealm = realm;
        mHost = host;
        mHashCredentialSupported = hashCredentialSupported;
        mPortalUserTokenSupported = portalUserTokenSupported;
        mFailureCount = failureCount;
        mRequestId = requestId;
        mAuthTokenSupported = authTokenSupported;
        mUsernamePasswordSupported = usernamePasswordSupported;

        URI uri = null;

        try {
            // A null or empty location gives a null URI without trying to parse it, so
            // getLocation() returns null rather than an empty URI.
            uri = (location != null && !location.isEmpty()) ? new URI(location) : null;
        } catch (final URISyntaxException e) {
            // A location that fails URI parsing also becomes null instead of failing the
            // constructor. A caller cannot tell a malformed location from a missing one.
            uri = null;
        }

        mLocation = uri;
        // The map reference is kept, not copied, so later changes to the caller's map show through
        // getRealms(). A null map makes getRealms() throw NullPointerException.
        mRealmsMap = realmsMap;
    }

    /**
     * Returns the realm name that model a protected area on a Web server.
     * @return  the realm name that model a protected area on a Web server
     */
    public String getRealm() {
        return mRealm;
    }

    /**
     * Returns the set of realms for the given authorization method for which this credential is valid.
     * @param authorizationMethod used to query the context realm from the realm map
     * @return realms
     */
    public List<String> getRealms(final AuthorizationMethod authorizationMethod) {
        // A method with no entry gets a fresh empty list on each call, and adding to it does not
        // change this challenge. A present key returns the map's own list, which may be null if
        // the map holds a null value.
        if (mRealmsMap.containsKey(authorizationMethod)) {
            return mRealmsMap.get(authorizationMethod);
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * Returns the host name.
     * @return  a host name
     */
    public String getHost() {
        return mHost;
    }

    /**
     * Determines whether credential hash is accepted.
     * @return true if a message digest is supported, otherwise false
     */
    public boolean isHashCredentialSupported() {
        return mHashCredentialSupported;
    }

    /**
     * Gets the flag indicating whether portal user token is supported.
     * @return true if portal user token is supported, otherwise false
     */
    public boolean isPortalUserTokenSupported() {
        return mPortalUserTokenSupported;
    }

    /**
     * Returns the number of times this realm has been used
     * previously to request user credentials.
     *
     * @return       the current failure count
     */
    public int getFailureCount() {
        return mFailureCount;
    }

    /**
     * Returns the unique id associated with this User Credential
     * Request.
     *
     * @return       the unique Request Id
     */
    public int getRequestId() {
        return mRequestId;
    }

    /**
     * Indicates if auth token is acceptable in response to the credential request.
     *
     * @return true if auth token is supported, otherwise false
     */
    public boolean isAuthTokenSupported() {
        return mAuthTokenSupported;
    }

    /**
     * Indicates if username and password are acceptable in response to the credential request.
     *
     * @return true if username and password are supported, otherwise false
     */
    public boolean isUsernamePasswordSupported() {
        return mUsernamePasswordSupported;
    }

    /**
     * Returns location URL.
     *
     * @return location URL.
     */
    public URI getLocation() {
        return mLocation;
    }

    @Override
    public int hashCode() {
        // The failure count and the portal user token flag are left out of the hash. Leaving out
        // the failure count matches equals(). The token flag is compared in equals(), so equal
        // objects still hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mRealm == null) ? 0 : mRealm.hashCode());
        result = prime * result + ((mHost == null) ? 0 : mHost.hashCode());
        result = prime * result + (mHashCredentialSupported ? 1 : 0);
        result = prime * result + mRequestId;
        result = prime * result + (mAuthTokenSupported ? 1 : 0);
        result = prime * result + (mUsernamePasswordSupported ? 1 : 0);
        result = prime * result + (mLocation == null ? 0 : mLocation.hashCode());
        result =  prime * result + (mRealmsMap != null ? mRealmsMap.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        // The failure count is not compared, so two challenges that differ only in how many times
        // they failed are equal.
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // Challenge with the same fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Challenge other = (Challenge) obj;
        if (!Objects.equals(mRealm, other.mRealm)) {
            return false;
        }
        if (!Objects.equals(mHost, other.mHost)) {
            return false;
        }
        if (mHashCredentialSupported != other.mHashCredentialSupported) {
            return false;
        }
        if (mPortalUserTokenSupported != other.mPortalUserTokenSupported) {
            return false;
        }
        if (mRequestId != other.mRequestId) {
            return false;
        }
        if (mAuthTokenSupported != other.mAuthTokenSupported) {
            return false;
        }
        if (mUsernamePasswordSupported != other.mUsernamePasswordSupported) {
            return false;
        }
        if (!Objects.equals(mLocation, other.mLocation)) {
            return false;
        }
        if (!Objects.equals(mRealmsMap, other.mRealmsMap)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // 256 is only the starting capacity; the builder grows if realm, host and location are
        // longer.
        final StringBuilder buf = new StringBuilder(256);

        buf.append("Challenge {");
        buf.append("requestid \"").append(mRequestId).append("\", ");
        buf.append("realm \"").append(mRealm).append("\", ");
        buf.append("host \"").append(mHost).append("\", ");
        // An absent location prints as "null" inside the quotes.
        buf.append("location \"").append(mLocation).append('"');

        if (mUsernamePasswordSupported) {
            buf.append(", username/password accepted");
        }

        if (mHashCredentialSupported) {
            buf.append(", hash accepted");
        }

        if (mPortalUserTokenSupported) {
            buf.append(", portal user token accepted");
        }

        if (mAuthTokenSupported) {
            buf.append(", auth token accepted");
        }

        // Zero or a negative count adds nothing. A count of 1 adds ", 1 failure" and a count of 3
        // adds ", 3 failures".
        if (mFailureCount == 1) {
            buf.append(", 1 failure");
        } else if (mFailureCount > 1) {
            buf.append(", ").append(mFailureCount).append(" failures");
        }

        buf.append('}');
        return buf.toString();
    }
}

package com.jaltatia.clientservices.credentials;

import java.util.Date;
import java.util.Objects;

/**
 * The user credential.
 */
public final class UserCredential {
    /**
     * User name.
     */
    private final String mUsername;

    /**
     * Password.
     */
    private final String mPassword;

    /**
     * SIP Domain.
     */
    private final String mDomain;

    /**
     * HA1 password - HA1 is equal to MD5(username ":" realm ":" password).
     */
    private final String mHA1String;

    /**
     * Portal user token.
     */
    private final String mPortalUserToken;

    /**
     * Authentication token.
     */
    private final String mAccessToken;

    /**
     * Credential expiration time.
     */
    private final Date mCredentialExpiry;

    /**
     * Constructor from the username, password.
     *
     * @param username User name.
     * @param password Password.
     */
    public UserCredential(final String username, final String password) {
        // Delegates to the five-argument constructor with an empty domain, an empty HA1 string and
        // no expiry.
        this(username, password, "", "", null);
    }

    /**
     * Constructor from the username, password, and expiration time.
     *
     * @param username User name.
     * @param password Password.
     * @param credentialExpiry Credential expiration time.
     */
    public UserCredential(final String username, final String password, final Date credentialExpiry) {
        // Same as above, but keeps the expiry; that constructor copies it.
        this(username, password, "", "", credentialExpiry);
    }

    /**
     * Constructor from the username, password and SIP domain.
     *
     * @param username User name.
     * @param password Password.
     * @param domain The SIP Domain.
     */
    public UserCredential(final String username, final String password, final String domain) {
        // Delegates to the four-argument constructor, which always leaves the expiry null.
        this(username, password, domain, "");
    }

    /**
     * Constructor from the username, password, SIP domain, and expiration time.
     *
     * @param username User name.
     * @param password Password.
     * @param domain The SIP Domain.
     * @param credentialExpiry Credential expiration time.
     */
    public UserCredential(final String username, final String password, final String domain, final Date credentialExpiry) {
        this(username, password, domain, "", credentialExpiry);
    }

    /**
     * Constructor from the username, password, SIP domain, and the HA1 string.
     *
     * @param username User name.
     * @param password Password.
     * @param domain The SIP Domain.
     * @param HA1String The HA1 password - HA1 is equal to MD5(username ":" realm ":" password).
     */
    public UserCredential(final String username, final String password, final String domain, final String HA1String) {
        // The tokens become empty strings, not null, so their getters never return null for this
        // form. The other arguments are stored as given, null included.
        this.mUsername = username;
        this.mPassword = password;
        this.mDomain = domain;
        this.mHA1String = HA1String;
        this.mPortalUserToken = "";
        this.mAccessToken = "";
        this.mCredentialExpiry = null;
    }

    /**
     * Constructor from the username, password, SIP domain, the HA1 string, and expiration time.
     *
     * @param username User name.
     * @param password Password.
     * @param domain The SIP Domain.
     * @param HA1String The HA1 password - HA1 is equal to MD5(username ":" realm ":" password).
     * @param credentialExpiry Credential expiration time.
     */
    public UserCredential(final String username, final String password, final String domain, final String HA1String, final Date credentialExpiry) {
        this.mUsername = username;
        this.mPassword = password;
        this.mDomain = domain;
        this.mHA1String = HA1String;
        this.mPortalUserToken = "";
        this.mAccessToken = "";
        // Cloning means later changes to the caller's Date do not move this credential's expiry.
        this.mCredentialExpiry =  credentialExpiry == null ? null : (Date)credentialExpiry.clone();
    }

    /**
     * Constructor from the portal user token.
     *
     * @param portalUserToken Portal user token.
     */
    public UserCredential(final String portalUserToken) {
        // Every field except the portal token is an empty string, and the expiry is null.
        this.mUsername = "";
        this.mPassword = "";
        this.mDomain = "";
        this.mHA1String = "";
        this.mPortalUserToken = portalUserToken;
        this.mAccessToken = "";
        this.mCredentialExpiry = null;
    }

    /**
     * Constructor from the auth token and expiration time.
     *
     * @param accessToken Auth token.
     * @param expires Token expiration time.
     */
    public UserCredential(final String accessToken, final Date expires) {
        // A literal null second argument would not compile, because (String, String) and (String,
        // Date) both match; the caller has to cast it.
        this.mUsername = "";
        this.mPassword = "";
        this.mDomain = "";
        this.mHA1String = "";
        this.mPortalUserToken = "";
        this.mAccessToken = accessToken;
        // The expiry is copied, as in the five-argument constructor, so the caller's Date can be
        // reused.
        this.mCredentialExpiry =  expires == null ? null : (Date)expires.clone();
    }

    /**
     * Returns the user name.
     *
     * @return user name
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * Returns the password.
     *
     * @return password
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Returns the SIP Domain.
     *
     * @return SIP Domain
     */
    public String getDomain() {
        return mDomain;
    }

    /**
     * Returns the HA1 string.
     *
     * @return HA1 string
     */
    public String getHA1String() {
        return mHA1String;
    }

    /**
     * Returns portal user token.
     *
     * @return Portal user token
     */
    public String getPortalUserToken() {
        return mPortalUserToken;
    }

    /**
     * Returns auth token.
     *
     * @return Auth token
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Returns credential expiration time.
     *
     * @return credential expiration time
     */
    public Date getCredentialExpiry() {
        // Returns the stored Date instance itself, not a copy, and null when no expiry was given.
        return mCredentialExpiry;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Every field takes part in both hashCode and equals, so credentials that differ only in a
        // secret are not equal.
        result = prime * result + ((mUsername == null) ? 0 : mUsername.hashCode());
        result = prime * result + ((mPassword == null) ? 0 : mPassword.hashCode());
        result = prime * result + ((mDomain == null) ? 0 : mDomain.hashCode());
        result = prime * result + ((mHA1String == null) ? 0 : mHA1String.hashCode());
        result = prime * result + ((mPortalUserToken == null) ? 0 : mPortalUserToken.hashCode());
        result = prime * result + ((mAccessToken == null) ? 0 : mAccessToken.hashCode());
        result =  prime * result + ((mCredentialExpiry != null) ? mCredentialExpiry.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UserCredential other = (UserCredential) obj;
        if (!Objects.equals(mUsername, other.mUsername)) {
            return false;
        }
        if (!Objects.equals(mPassword, other.mPassword)) {
            return false;
        }
        if (!Objects.equals(mDomain, other.mDomain)) {
            return false;
        }
        if (!Objects.equals(mHA1String, other.mHA1String)) {
            return false;
        }
        if (!Objects.equals(mPortalUserToken, other.mPortalUserToken)) {
            return false;
        }
        if (!Objects.equals(mAccessToken, other.mAccessToken)) {
            return false;
        }
        if (!Objects.equals(mCredentialExpiry, other.mCredentialExpiry)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Secrets are masked whatever their value. The expiry prints as epoch milliseconds, with 0
        // when absent, so a missing expiry reads the same as one at the epoch.
        return "UsernamePasswordCredential {"
        	+ "username: '" + mUsername
        	+ "', password ******"
        	+ ", domain: '" + mDomain
        	+ "', HA1String ******"
        	+ ", PortalUserToken ******"
            + ", AccessToken ******"
        	+ ", CredentialExpiry: '" + (mCredentialExpiry == null ? 0 : mCredentialExpiry.getTime())
        	+ "'}";
    }
}

package com.jaltatia.clientservices.provider.sip;

import com.jaltatia.clientservices.credentials.CredentialProvider;

/**
 * The configuration for a SIP agent. When an instance of this class is created it is initialized
 * with the default configuration settings used by the underlying native protocol stack.
 */
public class SIPAgentConfiguration {
    
    /**
     * Initializes all fields of this instance of this class with the default configuration
     * settings used by the underlying native protocol stack.
     */
    public SIPAgentConfiguration() {
        // Runs after every field already holds its Java default (null provider, enabled false), so
        // whatever the native initializer assigns becomes the starting value.
        initializeWithNativeConfiguration();
    }
    
    /**
     * <p>Getter for the credential provider.</p>
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return the credential provider
     */
    public CredentialProvider getCredentialProvider() {
        // Returns the stored reference as is; it stays null unless the native initializer or the
        // setter supplied one.
        return mCredentialProvider;
    }
    
    /**
     * Setter for the credential provider. This property is modifiable.
     * 
     * @param credentialProvider New credential provider.
     */
    public void setCredentialProvider(CredentialProvider credentialProvider) {
        // Any reference, including null, is stored without a check.
        mCredentialProvider = credentialProvider;
    }
    
    /**
     * <p>Getter for the connection's enabled property.</p>
     * 
     * <p>This property is modifiable.</p>
     * 
     * @return <code>true</code> if the connection is enabled; <code>false</code> otherwise.
     */
    public boolean isEnabled() {
        return mEnabled;
    }
    
    /**
     * Setter for the connection's enabled property. This property is modifiable.
     * 
     * @param enabled <code>true</code> if the connection should be enabled; <code>false</code>
     * otherwise.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
    
    /**
     * Initializes all fields of this instance of this class with the default configuration
     * settings used by the underlying native protocol stack.
     */
    private native void initializeWithNativeConfiguration();
    
    // FIELDS
    private CredentialProvider mCredentialProvider;
    /* whether the SIP agent is enabled. */
    private boolean mEnabled;
}

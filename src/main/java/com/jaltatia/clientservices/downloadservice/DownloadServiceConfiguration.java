package com.jaltatia.clientservices.downloadservice;

import com.jaltatia.clientservices.credentials.CredentialProvider;

/**
 * DownloadServiceConfiguration is used to configurate the download service instance.
 */
public class DownloadServiceConfiguration {
    /**
     * Credential Provider.
     */
    private CredentialProvider mCredentialProvider;

    /**
     * Creates a DownloadServiceConfiguration.
     */
    public DownloadServiceConfiguration() {
        // The native method runs inside the constructor. The native library must therefore be
        // loaded before the first instance is created, or construction throws
        // UnsatisfiedLinkError.
        initializeWithNativeConfiguration();
    }

    //////////////////////////
    // Getters and Setters //
    ////////////////////////

    /**
     * Returns the credential provider.
     *
     * @return The credential provider that is set in the download service configuration.
     */
    public CredentialProvider getCredentialProvider() {
        return mCredentialProvider;
    }

    /**
     * Sets the credential provider for the download service configuration.
     *
     * @param credentialProvider The credential provider implemented by the application.
     */
    public void setCredentialProvider(final CredentialProvider credentialProvider) {
        // Stored as given, null included; no check is made here.
        mCredentialProvider = credentialProvider;
    }

    //////////////////////////
    // Private methods     //
    ////////////////////////

    /**
     * Initialize download service configuration from the native configuration.
     */
    private native void initializeWithNativeConfiguration();
}

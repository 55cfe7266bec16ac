/*
 * Groups a user's HTTP-side call settings, including a nested HTTPClientConfiguration, several
 * flags and a list of media encryption types. Construction first builds the nested client
 * configuration, whose own constructor runs its native initializer, and then runs this class's
 * native initializer. Setters store the references they are given without copying them or checking
 * for null.
 */
package com.jaltatia.clientservices.provider.http;

import com.jaltatia.clientservices.call.MediaEncryptionType;
import com.jaltatia.clientservices.user.MediaAddressMode;
import com.jaltatia.clientservices.user.MediaTransportPreference;

import java.util.List;

public class HTTPUserConfiguration
{
    public HTTPUserConfiguration()
    {
        // Built before the native initializer below runs, so the nested object and its own native
        // setup already exist by then.
        mHTTPClientConfiguration = new HTTPClientConfiguration();
        initializeWithNativeConfiguration();
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.mEnabled = enabled;
    }

    public HTTPClientConfiguration getHTTPClientConfiguration()
    {
        return mHTTPClientConfiguration;
    }

    public void setHTTPClientConfiguration(
            HTTPClientConfiguration httpClientConfiguration)
    {
        // Replaces the nested object; passing null makes getHTTPClientConfiguration return null
        // afterwards.
        this.mHTTPClientConfiguration = httpClientConfiguration;
    }

    public List<MediaEncryptionType> getMediaEncryptionTypeList()
    {
        // Returns the stored list itself, so changes made through it alter this configuration.
        return mMediaEncryptionTypeList;
    }

    public void setMediaEncryptionTypeList(List<MediaEncryptionType> mediaEncryptionTypeList)
    {
        this.mMediaEncryptionTypeList = mediaEncryptionTypeList;
    }

    public boolean isSrtcpEnabled()
    {
        return mSRTCPEnabled;
    }

    public void setSrtcpEnabled(boolean srtcpEnabled)
    {
        this.mSRTCPEnabled = srtcpEnabled;
    }

    public MediaTransportPreference getVoIPCallingPreference()
    {
        return mVoIPCallingPreference;
    }

    public void setVoIPCallingPreference(MediaTransportPreference voIPCallingPreference)
    {
        this.mVoIPCallingPreference = voIPCallingPreference;
    }

    /**
     * Returns a new Object array holding the list's elements in list order, or null when no list
     * has been set, so a null list and an empty list give different results.
     */
    private Object[] getMediaEncryptionTypeListAsArray()
    {
        if (mMediaEncryptionTypeList != null)
        {
            return mMediaEncryptionTypeList.toArray();
        }
        else
        {
            return null;
        }
    }

    public boolean isMediaTunnelingEnabled() {
        return mMediaTunnelingEnabled;
    }

    public void setMediaTunnelingEnabled(boolean enabled) {
        this.mMediaTunnelingEnabled = enabled;
    }

    public boolean isMediaTunnelingEnforced() {
        return mMediaTunnelingEnforced;
    }

    public void setMediaTunnelingEnforced(boolean enabled) {
        this.mMediaTunnelingEnforced = enabled;
    }

    public MediaAddressMode getMediaAddressMode() {
        return mMediaAddressMode;
    }

    public void setMediaAddressMode(MediaAddressMode mediaAddressMode) {
        this.mMediaAddressMode = mediaAddressMode;
    }


    private boolean mEnabled;
    private HTTPClientConfiguration mHTTPClientConfiguration;
    private List<MediaEncryptionType> mMediaEncryptionTypeList;
    private boolean mSRTCPEnabled;
    private MediaAddressMode mMediaAddressMode;
    private MediaTransportPreference mVoIPCallingPreference;
    private boolean mMediaTunnelingEnabled;
    private boolean mMediaTunnelingEnforced;

    private native void initializeWithNativeConfiguration();
}

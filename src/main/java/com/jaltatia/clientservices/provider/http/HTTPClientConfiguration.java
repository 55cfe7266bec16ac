/*
 * Holds four HTTP client settings: three integer timeouts and a flag for choosing the codec by
 * caller preferences. The constructor runs the native initializer, and after that each value can
 * be read or replaced through its getter and setter. Any field the native step leaves unset keeps
 * its Java default of zero or false.
 */
package com.jaltatia.clientservices.provider.http;

public class HTTPClientConfiguration
{
    public HTTPClientConfiguration()
    {
    	initializeWithNativeConfiguration();
    }

    public int getLocalVideoResponseTimeout()
    {
        return mLocalVideoResponseTimeout;
    }

    public void setLocalVideoResponseTimeout(int localVideoResponseTimeout)
    {
        mLocalVideoResponseTimeout = localVideoResponseTimeout;
    }

    public int getResponseTimeout()
    {
        return mResponseTimeout;
    }

    public void setResponseTimeout(int responseTimeout)
    {
        mResponseTimeout = responseTimeout;
    }

    public int getFastResponseTimeout()
    {
        return mFastResponseTimeout;
    }

    public void setFastResponseTimeout(int fastResponseTimeout)
    {
        mFastResponseTimeout = fastResponseTimeout;
    }

    public boolean isSelectCodecBasedOnCallerPreferences()
    {
        return mSelectCodecBasedOnCallerPreferences;
    }

    public void setSelectCodecBasedOnCallerPreferences(boolean selectCodecBasedOnCallerPreferences)
    {
        this.mSelectCodecBasedOnCallerPreferences = selectCodecBasedOnCallerPreferences;
    }

    /**
     * No unit or range check is applied here; any int or boolean passed to a setter is stored as
     * given.
     */
    private boolean mSelectCodecBasedOnCallerPreferences;
    private int mLocalVideoResponseTimeout;
    private int mResponseTimeout;
    private int mFastResponseTimeout;

    private native void initializeWithNativeConfiguration();
}

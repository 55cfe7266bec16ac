/*
 * Immutable value passed to CallService.createCall. All four strings are stored exactly as given
 * and read back by the getters.
 */
package com.jaltatia.clientservices.call;

/**
 * What an outgoing call is created from: the URL of the gateway that carries it, the user name
 * presented there, the service name and the number to call.
 */
public class CallCreationInfo
{
    private final String mURL;
    private final String mUserName;
    private final String mServiceName;
    private final String mNumber;

    /**
     * The order is url, userName, serviceName, number. All four are Strings, so swapping two of
     * them still compiles.
     */
    public CallCreationInfo(String url, String userName, String serviceName, String number)
    {
        mURL = url;
        mUserName = userName;
        mServiceName = serviceName;
        mNumber = number;
    }

    public String getURL()
    {
        return mURL;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public String getServiceName()
    {
        return mServiceName;
    }

    public String getNumber()
    {
        return mNumber;
    }
}

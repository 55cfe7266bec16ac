/*
 * Returned by Call.getForwardingInformation. Both strings stay null until they are set, because
 * there is no constructor or setter.
 */
package com.jaltatia.clientservices.call;

/**
 * Forwarding information of a call, filled by the core.
 */
public class CallForwardingInformation
{
    String mForwardedFromAddress;
    String mForwardedFromDisplayName;

    public String getForwardedFromAddress()
    {
        return mForwardedFromAddress;
    }

    public String getForwardedFromDisplayName()
    {
        return mForwardedFromDisplayName;
    }
}

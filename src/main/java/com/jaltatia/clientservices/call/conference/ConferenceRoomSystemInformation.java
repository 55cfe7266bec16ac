/*
 * Read-only address and name of one discovered room system; the fields are package-private with no
 * setters, so only code in this package can fill them.
 */
package com.jaltatia.clientservices.call.conference;

/**
 * A room system found by {@link ConferenceMobileLink#discover}, filled by the core.
 */
public class ConferenceRoomSystemInformation
{
    String mRoomSystemAddress;
    String mRoomSystemName;

    public String getRoomSystemAddress()
    {
        return mRoomSystemAddress;
    }

    public String getRoomSystemName()
    {
        return mRoomSystemName;
    }
}

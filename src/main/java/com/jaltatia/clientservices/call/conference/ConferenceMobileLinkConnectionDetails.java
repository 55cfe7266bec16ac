/*
 * Read-only holder of a linked room system's address and participant id; the fields are
 * package-private with no setters, so only code in this package can fill them.
 */
package com.jaltatia.clientservices.call.conference;

/**
 * Details of an established mobile link, filled by the core.
 */
public class ConferenceMobileLinkConnectionDetails
{
    String mRoomSystemAddress;
    String mRoomSystemParticipantId;

    public String getRoomSystemAddress()
    {
        return mRoomSystemAddress;
    }

    public String getRoomSystemParticipantId()
    {
        return mRoomSystemParticipantId;
    }
}

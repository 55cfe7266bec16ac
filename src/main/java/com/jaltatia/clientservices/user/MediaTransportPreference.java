package com.jaltatia.clientservices.user;

/**
 * The media transport protocol selection for VoIP calling, as the SIP and HTTP user
 * configurations hold it. Its values are the native protocol stack's; no Java line names one.
 */
public enum MediaTransportPreference
{
}

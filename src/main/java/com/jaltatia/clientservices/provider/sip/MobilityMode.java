package com.jaltatia.clientservices.provider.sip;

/**
 * The mobility mode of a SIP user, as {@link SIPUserConfiguration} holds it. Its values are the
 * native protocol stack's; no Java line names one.
 */
public enum MobilityMode
{
}

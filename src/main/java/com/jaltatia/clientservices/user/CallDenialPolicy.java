package com.jaltatia.clientservices.user;

/**
 * The call denial policy of a user, as the SIP user configuration holds it. Its values are the
 * native protocol stack's; no Java line names one.
 */
public enum CallDenialPolicy
{
}

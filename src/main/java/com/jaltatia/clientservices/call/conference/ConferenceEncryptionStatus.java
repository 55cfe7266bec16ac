/*
 * Four values for how much of a conference's media is encrypted, from all to none, plus UNKNOWN.
 */
package com.jaltatia.clientservices.call.conference;

/**
 * Media encryption status of a conference.
 */
public enum ConferenceEncryptionStatus
{
    UNKNOWN,
    ALL_ENCRYPTED,
    PARTIALLY_ENCRYPTED,
    NOT_ENCRYPTED
}

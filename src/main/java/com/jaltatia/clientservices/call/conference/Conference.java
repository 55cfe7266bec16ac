package com.jaltatia.clientservices.call.conference;

/**
 * The conference a call is part of (see {@code Call.getConference()}).
 */
public interface Conference
{
}

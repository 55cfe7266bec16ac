package com.jaltatia.clientservices.user;

/**
 * The configuration for outbound subscriptions of a user, as the SIP user configuration holds
 * it. The native protocol stack reads and fills it.
 */
public class OutboundSubscriptionConfiguration
{
}

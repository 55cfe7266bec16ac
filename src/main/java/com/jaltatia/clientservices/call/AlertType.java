/*
 * Alerting style of an incoming call, as returned by Call.getAlertType.
 */
package com.jaltatia.clientservices.call;

/**
 * How an incoming call alerts.
 */
public enum AlertType
{
    UNSPECIFIED,
    NORMAL,
    SILENT,
    RING_BOUNCE
}

/*
 * Connecting and connected take no arguments; a disconnect carries an InteractionError.
 */
package com.jaltatia.ocs.Services.Work.Interactions.Listeners;

import com.jaltatia.ocs.Services.Work.Enums.InteractionError;

/**
 * Told of the state of the connection to the interaction service.
 */
public interface ConnectionListener {

    void onInteractionServiceConnecting();

    void onInteractionServiceConnected();

    void onInteractionServiceDisconnected(InteractionError interactionError);
}

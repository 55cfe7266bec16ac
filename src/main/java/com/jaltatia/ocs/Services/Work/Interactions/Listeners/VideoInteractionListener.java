/*
 * VideoInteraction calls these extra methods only on listeners that implement this interface;
 * plain audio listeners are skipped.
 */
package com.jaltatia.ocs.Services.Work.Interactions.Listeners;

/**
 * Told of the progress of a video interaction, its video included.
 */
public interface VideoInteractionListener extends AudioInteractionListener {

    void onInteractionVideoMuteStatusChanged(boolean muted);

    void onInteractionVideoEnabledStatusChanged(boolean enabled);
}

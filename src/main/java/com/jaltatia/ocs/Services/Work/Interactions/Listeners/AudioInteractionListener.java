/*
 * Notification-driven callbacks reach listeners on the main thread through AudioInteraction's
 * EventBus handlers, and only after its call is placed. onInteractionCallQualityChanged comes from
 * sendCallQualityEvent instead.
 */
package com.jaltatia.ocs.Services.Work.Interactions.Listeners;

import com.jaltatia.ocs.Services.Work.Enums.InteractionError;
import com.jaltatia.ocs.Services.Work.Interactions.CallQualityNotification;

/**
 * Told of the progress of an interaction.
 */
public interface AudioInteractionListener {

    void onInteractionInitiating();

    void onInteractionRemoteAlerting();

    void onInteractionQueued();

    void onInteractionActive();

    void onInteractionHeld();

    void onInteractionUnheld();

    void onInteractionHeldRemotely();

    void onInteractionUnheldRemotely();

    /**
     * Carries the error; onInteractionEnded takes no argument.
     */
    void onInteractionFailed(InteractionError interactionError);

    void onInteractionEnded();

    void onInteractionAudioMuteStatusChanged(boolean muted);

    void onInteractionSpeakerMuteStatusChanged(boolean muted);

    void onInteractionCallQualityChanged(CallQualityNotification callQualityNotification);
}

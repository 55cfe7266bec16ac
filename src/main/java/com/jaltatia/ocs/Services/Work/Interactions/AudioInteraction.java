/*
 * start() checks the token, registers with the default EventBus and asks the base class to create
 * the session and place the call, passing along the listener set. EventBus then delivers
 * notifications on the main thread in posting order, and they reach listeners only while hasCall
 * is true. Interaction notifications go to the base class, and when it returns true this object
 * unregisters itself. discard() also unregisters.
 */
package com.jaltatia.ocs.Services.Work.Interactions;

import com.jaltatia.callprovider.notifications.InteractionNotification;
import com.jaltatia.callprovider.notifications.MediaNotification;
import com.jaltatia.ocs.Exceptions.AuthorizationTokenException;
import com.jaltatia.ocs.Services.Work.Enums.InteractionType;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.AudioInteractionListener;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.OnAudioDeviceChangeListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashSet;
import java.util.Set;

/**
 * An audio-only interaction. It hears the call provider's notifications on EventBus from its
 * creation, or its start, until it ends, fails or is discarded; those of the call only once its
 * start has let it place its call.
 */
public class AudioInteraction extends AbstractInteraction {

    /**
     * Package-private so VideoInteraction can walk the same set; being a HashSet, it holds each
     * listener once and calls listeners in no set order.
     */
    final Set<AudioInteractionListener> listeners = new HashSet<AudioInteractionListener>();
    /**
     * Kept because start() passes it to createSessionRunnable; it is VIDEO for a VideoInteraction.
     */
    private final InteractionType interactionType;

    /**
     * @param audioDeviceSwitchHelper The app's choice of audio device, or null for the default.
     * @param callback The callback for observing audio device changes, or null.
     */
    public AudioInteraction(final AudioDeviceSwitchHelper audioDeviceSwitchHelper, final OnAudioDeviceChangeListener callback) {
        this(InteractionType.AUDIO_ONLY, audioDeviceSwitchHelper, callback);
    }

    /**
     * Package-private so that only subclasses such as VideoInteraction can choose a type other
     * than AUDIO_ONLY.
     */
    AudioInteraction(final InteractionType interactionType, final AudioDeviceSwitchHelper audioDeviceSwitchHelper,
                     final OnAudioDeviceChangeListener callback) {
        super(interactionType, audioDeviceSwitchHelper, callback);
        this.interactionType = interactionType;
    }

    public void registerListener(final AudioInteractionListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(final AudioInteractionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts the interaction: creates its session and places its call.
     * @throws AuthorizationTokenException When no authorization token has been set.
     */
    public void start() throws AuthorizationTokenException {
        // Runs first, so a missing token throws before any EventBus registration or session
        // creation happens.
        verifyAuthorizationToken();
        // EventBus throws when an object registers twice, so a repeated start() checks first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        createSessionRunnable(interactionType, listeners);
    }

    @Override
    public void discard() {
        super.discard();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void handleInteractionNotifications(final InteractionNotification interactionNotification) {
        // hasCall is tested first, so interaction notifications that arrive before the call is
        // placed are not passed to the base class.
        if (hasCall && fireInteractionNotification(interactionNotification, listeners)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void handleMediaNotifications(final MediaNotification mediaNotification) {
        if (hasCall) {
            fireMediaNotification(mediaNotification, listeners);
        }
    }

    @Override
    protected void sendCallQualityEvent(final CallQualityNotification callQualityNotification) {
        for (AudioInteractionListener listener : listeners) {
            listener.onInteractionCallQualityChanged(callQualityNotification);
        }
    }
}

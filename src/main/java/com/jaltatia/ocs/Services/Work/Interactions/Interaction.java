/*
 * Common operations for audio and video interactions: context and platform settings, ending,
 * holding, sending DTMF tones and choosing audio devices. The authorization token must be set
 * before AudioInteraction.start(), which throws otherwise. discard() releases the interaction, and
 * in AudioInteraction it also stops EventBus delivery. getCallType returns the client services'
 * CallType, not the call provider's type that InteractionType converts to.
 */
package com.jaltatia.ocs.Services.Work.Interactions;

import com.jaltatia.clientservices.call.CallType;
import com.jaltatia.ocs.Services.Work.Enums.AudioDeviceType;
import com.jaltatia.ocs.Services.Work.Enums.DTMFTone;
import com.jaltatia.ocs.Services.Work.Enums.InteractionState;
import com.jaltatia.ocs.Services.Work.Enums.PlatformType;
import com.jaltatia.ocs.Services.Work.Interactions.Listeners.ConnectionListener;

import java.util.List;

/**
 * What an app can do with an interaction, whatever its type.
 */
public interface Interaction {

    void setAuthorizationToken(String authToken);

    void setContext(String context);

    String getContext();

    PlatformType getPlatformType();

    void setPlatformType(PlatformType platformType);

    void end();

    void discard();

    InteractionState getInteractionState();

    long getInteractionTimeElapsed();

    void sendDtmf(DTMFTone dtmfTone);

    boolean isHeld();

    boolean isHeldRemotely();

    void hold();

    void unhold();

    void registerConnectionListener(ConnectionListener connectionListener);

    void unregisterConnectionListener(ConnectionListener connectionListener);

    void setHandleAudioDeviceSwitch(boolean handle);

    List<AudioDeviceType> getAvailableAudioDevices();

    void setAudioDevice(AudioDeviceType audioDeviceType);

    CallType getCallType();
}

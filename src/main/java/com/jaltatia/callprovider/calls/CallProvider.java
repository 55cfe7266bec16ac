/*
 * Contract of a single-call provider, covering start and stop, audio routing, placing and ending a
 * call, mute, DTMF, hold and video control, statistics and remote-party queries. State queries
 * return a value at once. Mute, hold, video enable and video mode changes report their outcome to
 * a CompletionHandler, and statistics arrive through AudioDetailsCallback or VideoDetailsCallback.
 * getCallType returns the client services' CallType, not the provider's own enum of the same name.
 */
package com.jaltatia.callprovider.calls;

import com.jaltatia.callprovider.cp.handlers.CPAudioDeviceType;
import com.jaltatia.callprovider.cp.handlers.CompletionHandler;
import com.jaltatia.callprovider.cp.handlers.OnAudioDeviceChangeListener;
import com.jaltatia.callprovider.enums.DTMFTone;
import com.jaltatia.callprovider.enums.InteractionState;
import com.jaltatia.callprovider.enums.VideoMode;
import com.jaltatia.callprovider.enums.VideoResolution;
import com.jaltatia.callprovider.interfaces.VideoDeviceInterface;
import com.jaltatia.callprovider.statistics.callbacks.AudioDetailsCallback;
import com.jaltatia.callprovider.statistics.callbacks.VideoDetailsCallback;
import com.jaltatia.clientservices.call.CallType;
import com.jaltatia.clientservices.call.VideoChannel;

import java.util.List;
import java.util.Map;

/**
 * One call at a time over a gateway: what the customer SDK uses.
 */
public interface CallProvider {

    void start();

    void stop();

    void setHandleAudioDeviceSwitch(boolean handleAudioDeviceSwitch);

    void setAudioDeviceChangeListener(OnAudioDeviceChangeListener listener);

    /**
     * Returns CPAudioDeviceType values, the same type a CPAudioDeviceSwitchHelper picks from.
     */
    List<CPAudioDeviceType> getAvailableAudioDevices();

    void setAudioDeviceType(CPAudioDeviceType type);

    VideoDeviceInterface getVideoDeviceHandler();

    void makeAudioOnlyCall(String destination, String serviceName, String username);

    void makeCall(String destination, String serviceName, String username);

    void endCall();

    InteractionState getInteractionState();

    long getCallTimeElapsed();

    boolean isMuted();

    void muteAudio(boolean isMuted, CompletionHandler completionHandler);

    void sendDTMF(DTMFTone dtmfTone);

    void muteSpeaker(boolean mute, CompletionHandler completionHandler);

    boolean isSpeakerMuted();

    void muteVideo(boolean isMuted, CompletionHandler completionHandler);

    boolean isVideoMuted();

    boolean isVideoEnabled();

    void enableVideo(boolean enabled, CompletionHandler completionHandler);

    void setVideoMode(VideoMode videoMode, CompletionHandler completionHandler);

    VideoMode getVideoMode();

    List<VideoChannel> getVideoChannels();

    boolean isVideoActive();

    void readAudioDetails(AudioDetailsCallback callback);

    void readVideoDetails(VideoDetailsCallback callback);

    /**
     * Keys are strings and values are VideoResolution constants, whose getName gives a
     * widthxheight text.
     */
    Map<String, VideoResolution> getSupportedCameraCaptureResolutions();

    String getRemoteAddress();

    String getRemoteDisplayName();

    String getRemoteNumber();

    boolean isServiceAvailable();

    boolean isHeldRemotely();

    boolean isHeld();

    void hold(CompletionHandler completionHandler);

    void unhold(CompletionHandler completionHandler);

    /**
     * This type is imported from com.jaltatia.clientservices.call, so code that also uses
     * com.jaltatia.callprovider.enums.CallType must write out the full name of one of them.
     */
    CallType getCallType();
}

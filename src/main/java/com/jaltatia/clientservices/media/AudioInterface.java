/*
 * Single entry to the audio side of the media engine. It creates the stream objects (capturer,
 * mixer, file player) and exposes the device list, the active and the user-requested device, and
 * the mode. Each processing setting (echo cancellation, mobile echo cancellation, noise
 * suppression, automatic gain control) is paired with a getter. It also carries the mute, speaker
 * mute, Bluetooth yielding and DSCP controls. Boolean setters report whether the change was
 * accepted, and device changes reach the AudioDeviceListeners registered here.
 */
package com.jaltatia.clientservices.media;

import android.content.Context;

import com.jaltatia.clientservices.media.audio.AudioCapturer;
import com.jaltatia.clientservices.media.audio.AudioCapturerConfig;
import com.jaltatia.clientservices.media.audio.AudioCapturerException;
import com.jaltatia.clientservices.media.audio.AudioMixer;
import com.jaltatia.clientservices.media.audio.AudioMixerConfig;
import com.jaltatia.clientservices.media.audio.AudioMixerException;
import com.jaltatia.clientservices.media.audio.AudioStreamListener;

import java.util.List;

/**
 * Audio part of the media engine: devices and routing, mute, audio processing, players,
 * capturers and mixers.
 *
 * @see MediaServicesInstance#getAudioInterface()
 */
public interface AudioInterface
{
    void registerRecordPlayStatusListener(AudioRecordPlayStatusListener audiolistener);

    /**
     * Failure to create the capturer is signalled by an AudioCapturerException.
     */
    AudioCapturer createAudioCapturer(AudioCapturerConfig cfg, AudioStreamListener callback) throws AudioCapturerException;

    /**
     * Failure to create the mixer is signalled by an AudioMixerException.
     */
    AudioMixer createAudioMixer(AudioMixerConfig cfg) throws AudioMixerException;

    /**
     * The listener is told whenever this player stops.
     */
    AudioFilePlayer createAudioFilePlayer(Context context, AudioFilePlayerListener audioFilePlayerListener);

    /**
     * @return the available audio devices.
     */
    List<AudioDevice> getDevices();

    /**
     * @return the device that carries the audio now.
     */
    AudioDevice getActiveDevice();

    AudioDevice getUserRequestedDevice();

    /**
     * Routes the audio to the given device.
     *
     * @return true if the switch was made or started.
     */
    boolean setUserRequestedDevice(AudioDevice newDevice);

    void addAudioDeviceListener(AudioDeviceListener audiodevicelistener);

    void removeAudioDeviceListener(AudioDeviceListener audiodevicelistener);

    /**
     * mute and muteSpeaker are separate controls, each with its own getter. true sets the mute,
     * false lifts it, and the return value tells whether the change applied.
     */
    boolean mute(boolean state);

    boolean isMuted();

    boolean muteSpeaker(boolean state);

    boolean isSpeakerMuted();

    void setMode(AudioMode audioMode);

    AudioMode getMode();

    boolean yieldBluetooth();

    boolean setYieldBluetoothOnPhoneCall(boolean yieldBluetoothOnPhoneCall);

    boolean isYieldBluetoothOnPhoneCall();

    boolean setEchoCancellationMode(EchoCancellationMode echoCancellationMode);

    EchoCancellationMode getEchoCancellationMode();

    boolean setEchoCancellationMobileMode(EchoCancellationMobileMode echoCancellationMobileMode);

    EchoCancellationMobileMode getEchoCancellationMobileMode();

    boolean setNoiseSuppressionMode(NoiseSuppressionMode noiseSuppressionMode);

    NoiseSuppressionMode getNoiseSuppressionMode();

    boolean setAutomaticGainControlMode(AutomaticGainControlMode automaticGainControlMode);

    AutomaticGainControlMode getAutomaticGainControlMode();

    boolean setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration automaticGainControlConfiguration);

    AutomaticGainControlConfiguration getAutomaticGainControlConfiguration();

    /**
     * Sets the DiffServ Code Point of the audio packets.
     */
    boolean setDscp(int dscp);
}

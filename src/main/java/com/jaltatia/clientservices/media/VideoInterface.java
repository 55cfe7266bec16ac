/*
 * Contract for the engine's video side: listeners for the state of incoming video, packet marking,
 * CPU-adaptive video and thresholds, and per-renderer access to local sinks and remote sources.
 * Most operations report success as a boolean and do not throw.
 */
package com.jaltatia.clientservices.media;

import com.jaltatia.clientservices.media.gui.VideoSink;
import com.jaltatia.clientservices.media.gui.VideoSource;

/**
 * Video part of the media engine.
 *
 * @see MediaServicesInstance#getVideoInterface()
 */
public interface VideoInterface
{
    void addListener(VideoInterfaceListener listener);

    void removeListener(VideoInterfaceListener listener);

    /**
     * Sets the DiffServ Code Point of the video packets.
     */
    boolean setDscp(int dscpValue);

    boolean enableCPUAdaptiveVideo(boolean enable);

    /**
     * Thresholds are identified by CPUThresholdType; unregistering and the lookup below take only
     * the type.
     */
    boolean registerCPUThresholdConfig(CPUThresholdConfiguration threshold);

    boolean unRegisterCPUThresholdConfig(CPUThresholdType thresholdType);

    /**
     * Fills threshold with the configuration registered for the type, if there is one.
     *
     * @return true if a configuration is registered for the type.
     */
    boolean isThresholdAlreadyRegistered(CPUThresholdType thresholdType, CPUThresholdConfiguration threshold);

    /**
     * @return the sink that takes the local (preview) video of the renderer.
     */
    VideoSink getLocalVideoSink(int renderer);

    /**
     * @return the source of the remote video of the renderer.
     */
    VideoSource getRemoteVideoSource(int renderer);

    /**
     * The renderer is the same index that getLocalVideoSink and getRemoteVideoSource take.
     */
    boolean isVideoReceiving(int renderer);
}

/*
 * Declaration order gives RECEIVE ordinal 0 and TRANSMIT ordinal 1.
 */
package com.jaltatia.ocs.Services.Device.Video.Enums;

/**
 * Whether a video surface shows the received or the transmitted video.
 */
public enum VideoSurfaceDirection {
    RECEIVE,
    TRANSMIT
}

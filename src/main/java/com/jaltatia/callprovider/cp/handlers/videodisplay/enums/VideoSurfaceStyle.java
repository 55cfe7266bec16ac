/*
 * Two placement choices for a video surface: FIXED or MOVABLE_CORNER.
 */
package com.jaltatia.callprovider.cp.handlers.videodisplay.enums;

/**
 * How a video surface is shown: remote video fills its view, local video moves between corners.
 */
public enum VideoSurfaceStyle {
    FIXED,
    MOVABLE_CORNER
}

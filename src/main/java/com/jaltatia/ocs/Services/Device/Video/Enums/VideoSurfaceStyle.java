/*
 * Plain constants with no fields or behaviour of their own; only these two styles exist.
 */
package com.jaltatia.ocs.Services.Device.Video.Enums;

/**
 * How a video surface is placed; the names are the call provider's.
 */
public enum VideoSurfaceStyle {
    FIXED,
    MOVABLE_CORNER
}

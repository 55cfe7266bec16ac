/*
 * Ordered from best to worst, so ordinal() grows as quality drops.
 */
package com.jaltatia.ocs.Services.Device.Video.Enums;

/**
 * Call quality bands, from the MOS of the call's statistics.
 */
public enum CallQuality {
    EXCELLENT,
    GOOD,
    FAIR,
    POOR,
    BAD
}

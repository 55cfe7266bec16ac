/*
 * Chosen for each interaction through Interaction.setPlatformType; there are only two values.
 */
package com.jaltatia.ocs.Services.Work.Enums;

/**
 * OCEANA interactions go through an AMC session; ELITE ones call the destination directly.
 */
public enum PlatformType {
    OCEANA,
    ELITE
}

/*
 * VIDEO makes the speaker the default audio device, and AUDIO_ONLY the handset.
 */
package com.jaltatia.callprovider.enums;

/**
 * Kind of call the provider is made for; it decides the default audio device.
 */
public enum CallType {
    AUDIO_ONLY,
    VIDEO
}

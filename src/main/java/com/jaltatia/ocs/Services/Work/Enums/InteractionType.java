/*
 * Each constant converts to the call provider's CallType by its name.
 */
package com.jaltatia.ocs.Services.Work.Enums;

import com.jaltatia.callprovider.enums.CallType;

/**
 * Kind of interaction: audio only, or audio with video.
 */
public enum InteractionType {
    AUDIO_ONLY,
    VIDEO;

    /**
     * @return The call provider's call type of the same name.
     */
    public CallType toCallType() {
        // CallType.valueOf throws IllegalArgumentException when no constant has that name.
        return CallType.valueOf(name());
    }
}

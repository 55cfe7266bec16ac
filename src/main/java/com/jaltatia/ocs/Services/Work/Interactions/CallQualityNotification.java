/*
 * An immutable pair of an event kind and a quality band; VideoInteraction builds one with
 * CALL_QUALITY_CHANGE and the band it computes from the statistics.
 */
package com.jaltatia.ocs.Services.Work.Interactions;

import com.jaltatia.ocs.Services.Device.Video.Enums.CallQuality;

/**
 * A call-quality event of an interaction.
 */
public class CallQualityNotification {

    /**
     * Listeners must handle both kinds, because the second kind carries a band too.
     */
    public enum Event {
        CALL_QUALITY_CHANGE,
        VIDEO_DISABLED_BELOW_THRESHOLD
    }

    private final Event event;
    private final CallQuality callQuality;

    public CallQualityNotification(Event event, CallQuality callQuality) {
        this.event = event;
        this.callQuality = callQuality;
    }

    public Event getEvent() {
        return event;
    }

    public CallQuality getCallQuality() {
        return callQuality;
    }
}

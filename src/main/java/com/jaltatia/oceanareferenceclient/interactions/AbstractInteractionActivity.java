/*
 * Base for activities that own one interaction. It exposes the interaction and its kind, so shared
 * UI such as the statistics dialog can read them without knowing the subclass.
 */
package com.jaltatia.oceanareferenceclient.interactions;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltatia.ocs.Services.Work.Interactions.AbstractInteraction;

/**
 * An activity that runs one interaction; the call statistics dialog reads the interaction
 * through it.
 */
public abstract class AbstractInteractionActivity extends AppCompatActivity {

    /**
     * Values for getInteractionType; CallStatsPagerAdapter adds a video page only for
     * VIDEO_INTERACTION.
     */
    public static final int AUDIO_INTERACTION = 0;
    public static final int VIDEO_INTERACTION = 1;

    /**
     * @return AUDIO_INTERACTION or VIDEO_INTERACTION
     */
    public abstract int getInteractionType();

    /**
     * @return the running interaction, or null before it is created
     */
    public abstract AbstractInteraction getInteraction();
}

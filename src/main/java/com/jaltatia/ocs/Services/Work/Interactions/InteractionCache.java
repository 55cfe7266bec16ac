/*
 * One process-wide list shared by all callers; every method locks on the cache, so adds and
 * removes from different threads do not interleave.
 */
package com.jaltatia.ocs.Services.Work.Interactions;

import java.util.ArrayList;
import java.util.List;

/**
 * The interactions that are active now; an interaction is added when it starts and removed when
 * it finishes.
 */
public class InteractionCache {
    private static InteractionCache instance;

    /**
     * An ArrayList, so an interaction added twice appears twice, and finishInteraction removes
     * only the first copy it finds with equals().
     */
    private final List<Interaction> interactions = new ArrayList<>();

    private InteractionCache() {
    }

    public static synchronized InteractionCache getInstance() {
        if (instance == null) {
            instance = new InteractionCache();
        }
        return instance;
    }

    public synchronized boolean isEmpty() {
        return interactions.isEmpty();
    }

    public synchronized void addInteraction(Interaction interaction) {
        interactions.add(interaction);
    }

    public synchronized void finishInteraction(Interaction interaction) {
        interactions.remove(interaction);
    }
}

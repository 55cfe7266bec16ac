/*
 * Java end of a native retrieval. Native code replaces the snapshot through onCollectionChanged
 * and signals the end through onRetrievalCompleted or onRetrievalFailed, which call every
 * listener. Each snapshot is a fresh unmodifiable copy published through a volatile field, so a
 * reader on another thread sees a whole list, never one still being built.
 */
package com.jaltatia.clientservices.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Watches a {@link DataRetrieval}; the core maps each watcher to its retrieval, reports the items
 * it retrieves and tells the {@link DataRetrievalWatcherListener}s when the retrieval ends.
 *
 * @param <T> type of the data retrieved
 */
public class DataRetrievalWatcher<T> {
    /**
     * Copy-on-write set: listeners may be added or removed during a delivery, and a listener added
     * twice is held once.
     */
    private final Set<DataRetrievalWatcherListener<T>> mListeners = new CopyOnWriteArraySet<>();
    /**
     * Starts as an empty list, so getSnapshot never returns null before the first report.
     */
    private volatile List<T> mSnapshot = Collections.emptyList();

    public void addListener(DataRetrievalWatcherListener<T> listener) {
        mListeners.add(listener);
    }

    public void removeListener(DataRetrievalWatcherListener<T> listener) {
        mListeners.remove(listener);
    }

    /**
     * @return the items the core has reported for the current retrieval
     */
    public List<T> getSnapshot() {
        return mSnapshot;
    }

    // Called from native code

    @SuppressWarnings("unused")
    private void onCollectionChanged(List<T> items) {
        // Copies the list so later changes to items do not reach readers. A null items throws a
        // NullPointerException here.
        mSnapshot = Collections.unmodifiableList(new ArrayList<>(items));
    }

    @SuppressWarnings("unused")
    private void onRetrievalCompleted() {
        for (DataRetrievalWatcherListener<T> listener : mListeners) {
            listener.onRetrievalCompleted(this);
        }
    }

    @SuppressWarnings("unused")
    private void onRetrievalFailed(Exception failure) {
        for (DataRetrievalWatcherListener<T> listener : mListeners) {
            listener.onRetrievalFailed(this, failure);
        }
    }
}

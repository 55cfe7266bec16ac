/*
 * Two end-of-retrieval callbacks: completion leaves the items in the watcher's snapshot, and
 * failure carries the exception that was reported.
 */
package com.jaltatia.clientservices.common;

/**
 * Told when the retrieval of a {@link DataRetrievalWatcher} ends.
 *
 * @param <T> type of the data retrieved
 */
public interface DataRetrievalWatcherListener<T> {
    /**
     * The retrieval is complete; {@link DataRetrievalWatcher#getSnapshot()} holds its items.
     */
    void onRetrievalCompleted(DataRetrievalWatcher<T> watcher);

    void onRetrievalFailed(DataRetrievalWatcher<T> watcher, Exception failure);
}

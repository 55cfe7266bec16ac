package com.jaltatia.clientservices.common;

/**
 * Watches a {@link DataRetrieval}; the core maps each watcher to its retrieval.
 *
 * @param <T> type of the data retrieved
 */
public class DataRetrievalWatcher<T> {
}

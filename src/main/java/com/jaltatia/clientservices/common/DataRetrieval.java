package com.jaltatia.clientservices.common;

/**
 * A retrieval of data that the core performs and reports to its {@link DataRetrievalWatcher}.
 *
 * @param <T> type of the data retrieved
 */
public class DataRetrieval<T> {
    /** Handle of the core's retrieval object; set by the core. */
    private long mNativeStorage;

    /**
     * Clears the result of an earlier retrieval before a new one starts.
     */
    public native void reInitialize();
}

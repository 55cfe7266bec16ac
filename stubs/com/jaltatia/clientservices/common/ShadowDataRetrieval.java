package com.jaltatia.clientservices.common;

import android.os.Handler;

import com.jaltatia.clientservices.client.ShadowClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native core's side of DataRetrieval: the core's retrieval for one
 * DataRetrievalWatcher. It keeps the items retrieved; each item found, reInitialize (which clears
 * them) and the end of the retrieval are reported to the watcher's own callbacks on the thread the
 * retrieval was made for.
 */
@Implements(className = "com.jaltatia.clientservices.common.DataRetrieval")
public class ShadowDataRetrieval
{
    private DataRetrievalWatcher<?> mWatcher;
    private Handler mCoreThread;
    private final List<Object> mItems = new ArrayList<>();

    /** The core makes the retrieval of a watcher, reporting on the given thread. */
    public static <T> DataRetrieval<T> create(DataRetrievalWatcher<T> watcher, Handler coreThread)
    {
        DataRetrieval<T> retrieval = new DataRetrieval<>();
        ShadowClient.attach(retrieval, ShadowClient.newHandle());
        ShadowDataRetrieval shadow = Shadow.extract(retrieval);
        shadow.mWatcher = watcher;
        shadow.mCoreThread = coreThread;
        return retrieval;
    }

    private void report()
    {
        List<Object> items = new ArrayList<>(mItems);
        mCoreThread.post(() -> ShadowClient.invoke(mWatcher, "onCollectionChanged", items));
    }

    @Implementation
    public void reInitialize()
    {
        mItems.clear();
        report();
    }

    /** An item has been found. */
    public void add(Object item)
    {
        mItems.add(item);
        report();
    }

    /** The retrieval has found every item. */
    public void complete()
    {
        mCoreThread.post(() -> ShadowClient.invoke(mWatcher, "onRetrievalCompleted"));
    }
}

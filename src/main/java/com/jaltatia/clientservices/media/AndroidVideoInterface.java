/*
 * Java face of a native video engine. The constructor binds to an engine handle through
 * nativeInit, setters and CPU threshold calls pass plain ints and booleans straight to native
 * code, and shutdown closes it. Native code calls the private onVideoInactive and onVideoResumed
 * methods, which fan events out to registered listeners. CPU threshold types cross the boundary as
 * their enum ordinal, so native code and CPUThresholdType must agree on declaration order.
 */
package com.jaltatia.clientservices.media;

import com.jaltatia.clientservices.media.gui.VideoSink;
import com.jaltatia.clientservices.media.gui.VideoSource;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

class AndroidVideoInterface implements VideoInterface  {

    private long m_pVideoEngine = 0;

    /**
     * A copy-on-write set ignores duplicate listeners and lets callbacks iterate a snapshot, so a
     * listener may add or remove listeners while being notified without a
     * ConcurrentModificationException.
     */
    CopyOnWriteArraySet<VideoInterfaceListener> mListeners =
            new CopyOnWriteArraySet<VideoInterfaceListener>();

    static {
        // Runs once when the class is loaded, before any instance is built.
        initIDs();
    }

    //==================================================================================
    // Allow access to Video Interface
    //==================================================================================
    AndroidVideoInterface(long videoEngine) {
        nativeInit(videoEngine);
    }

    public void shutdown() {
        nativeClose();
        m_pVideoEngine = 0;
    }

    @Override
    public void addListener(VideoInterfaceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(VideoInterfaceListener listener) {
        mListeners.remove(listener);
    }


    // Set DSCP value
    @Override
    public boolean setDscp(int dscpValue) {
        return nativeSetDSCPValue(dscpValue);
    }

    @Override
    public boolean enableCPUAdaptiveVideo(boolean enable) {
        return nativeEnableCPUAdaptiveVideo(enable);
    }

    @Override
    public boolean registerCPUThresholdConfig(CPUThresholdConfiguration threshold) {
        // The threshold object must be non-null; its type goes as an ordinal, so the first
        // constant declared in CPUThresholdType is sent as 0.
        return nativeRegisterCPUThresholdConfig(
                threshold.getThresholdType().ordinal(),
                threshold.getProcessCPUUsagePercent(),
                threshold.getTotalCPUUsagePercent(),
                threshold.getNumOfSamples(),
                threshold.getThresholdTriggerPercent());
    }

    @Override
    public boolean unRegisterCPUThresholdConfig(CPUThresholdType thresholdType) {
        return nativeUnRegisterCPUThresholdConfig(thresholdType.ordinal());
    }

    /**
     * Asks native code for the settings stored under thresholdType. On success the caller's
     * threshold object is overwritten field by field and true is returned; on failure it is left
     * untouched and false is returned.
     */
    @Override
    public boolean isThresholdAlreadyRegistered(CPUThresholdType thresholdType, CPUThresholdConfiguration threshold) {
        // Creating array objects for getting values from native method
        int[] iProcessCPUUsagePerc = new int[1];
        // Each one-element array is an out parameter that the native call fills in slot 0.
        int[] iTotalCPUUsagePerc = new int[1];
        int[] iNumOfSamples = new int[1];
        int[] iThresholdTriggerPerc = new int[1];
        if(!nativeGetRegisteredThresholdConfigForType(
            thresholdType.ordinal(), iProcessCPUUsagePerc, iTotalCPUUsagePerc, iNumOfSamples, iThresholdTriggerPerc)) {
            return false;
        } else {
            // Populating corresponding Java object with values returned by native function.
            threshold.setThresholdType(thresholdType);
            threshold.setProcessCPUUsagePercent(iProcessCPUUsagePerc[0]);
            threshold.setTotalCPUUsagePercent(iTotalCPUUsagePerc[0]);
            threshold.setNumOfSamples(iNumOfSamples[0]);
            threshold.setThresholdTriggerPercent(iThresholdTriggerPerc[0]);
            return true;
        }
    }

    // caller of these functions should be in Native Object
    // so no need to worry about namespace
    private void onVideoInactive(int nChannelId)
    {
        // Iterates a snapshot of the set, so listeners run in insertion order and one that throws
        // stops the rest.
        Iterator<VideoInterfaceListener> it = mListeners.iterator();
        while ( it.hasNext() )
        {
            VideoInterfaceListener listener = it.next();
            listener.onVideoInactive(nChannelId);
        }
    }

    private void onVideoResumed(int nChannelId)
    {
        // Same fan-out as onVideoInactive, passing the resumed channel id to each listener.
        Iterator<VideoInterfaceListener> it = mListeners.iterator();
        while ( it.hasNext() )
        {
            VideoInterfaceListener listener = it.next();
            listener.onVideoResumed(nChannelId);
        }
    }

    //==================================================================================
    //  Init/term
    //==================================================================================

    private static native void initIDs();

    //==================================================================================
    // Preview/Remote Video Queries
    //==================================================================================

    @Override
    public native VideoSink getLocalVideoSink(int renderer);

    @Override
    public native VideoSource getRemoteVideoSource(int renderer);

    @Override
    public native boolean isVideoReceiving(int renderer);

    // CPU threshold set APIs

    private native void nativeInit(long videoEngine);
    private native void nativeClose();
    private native boolean nativeSetDSCPValue(int dscpValue);
    private native boolean nativeEnableCPUAdaptiveVideo(boolean enable);
    private native boolean nativeRegisterCPUThresholdConfig(
            int iThresholdType,
            int iProcessCPUUsagePerc,
            int iTotalCPUUsagePerc,
            int iNumOfSamples,
            int iThresholdTriggerPerc);
    /**
     * Takes the same ordinal encoding as registration.
     */
    private native boolean nativeUnRegisterCPUThresholdConfig(int iThresholdType);
    private native boolean nativeGetRegisteredThresholdConfigForType(int iThresholdType, int[] iProcessCPUUsagePerc, int[] iTotalCPUUsagePerc, int[] iNumOfSamples, int[] iThresholdTriggerPerc);
}

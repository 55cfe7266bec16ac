/*
 * Bridges Device calls to a native media engine: the constructor binds to an engine handle, voice
 * monitoring settings go straight to native code, and shutdown closes the native side. Background
 * status is not sent to native code but to the process-wide observer.
 */
package com.jaltatia.clientservices.media;

class AndroidDevice implements Device {
    // Prevent default construction
    private AndroidDevice() {
    }

    AndroidDevice(long mediaEngine) {
        nativeInit(mediaEngine);
    }

    @Override
    public void enableVmon(String host, int port) {
        // Host and port are handed over before monitoring is switched on; disableVmon only
        // switches it off and leaves them as set.
        nativeSetVmonDestAddr(host);
        nativeSetVmonDestPort(port);
        nativeSetVmonState(true);
    }

    @Override
    public void disableVmon() {
        nativeSetVmonState(false);
    }

    public void shutdown() {
        nativeClose();
        mNativeStorage = 0;
    }

    //==================================================================================
    // AndroidDevice specific
    //==================================================================================

    @Override
    public void setApplicationBackgroundStatus(boolean backgroundStatus) {
        AndroidBackgroundObserver.getInstance().setBackgroundStatus(
                backgroundStatus);
    }

    // Native methods
    private native void nativeInit(long mediaEngine);
    private native void nativeSetVmonDestAddr(String host);
    private native void nativeSetVmonDestPort(int port);
    private native boolean nativeSetVmonState(boolean enable);
    private native void nativeClose();
    long mNativeStorage = 0;
}

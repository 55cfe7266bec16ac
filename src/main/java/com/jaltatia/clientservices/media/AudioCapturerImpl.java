package com.jaltatia.clientservices.media;

import com.jaltatia.clientservices.media.audio.AudioCapturer;
import com.jaltatia.clientservices.media.audio.AudioCapturerConfig;
import com.jaltatia.clientservices.media.audio.AudioCapturerException;
import com.jaltatia.clientservices.media.audio.AudioCapturerMode;
import com.jaltatia.clientservices.media.audio.AudioStreamListener;
import com.jaltatia.clientservices.media.gui.NativeObject;

/**
 * Implementation of AudioCapturer interface.
 */
class AudioCapturerImpl extends NativeObject implements AudioCapturer {
    private static final Logger mLog = Logger.getInstance(AudioCapturerImpl.class);
    private AudioStreamListener m_listener;

    /**
     * Constructs instance and initialize native resources.
     * @param lMediaEngine - pointer to media engine's underlying cmsip pds
     * @param cfg - capturer configuration
     * @param listener - audio stream listener
     * @throws AudioCapturerException - in case when listener or cfg argument == null
     */
    public AudioCapturerImpl(long lMediaEngine, AudioCapturerConfig cfg, AudioStreamListener listener) throws AudioCapturerException {
        // Both arguments are checked before createNativeObject, so a rejected call creates no
        // native object.
        if (listener == null) throw new AudioCapturerException("listener argument is null");
        if (cfg == null)      throw new AudioCapturerException("cfg is null");
        m_listener = listener;

        mLog.logD("AudioCapturerImpl", "creating AudioCapturerImpl");
        // Mode and sample rate are passed on unvalidated. The listener goes to native code as well
        // as being kept in m_listener.
        createNativeObject(lMediaEngine, cfg.getCaptureMode(), cfg.getSampleRate(), listener);
    }

    static {
        // Runs once at class load, before any constructor can call createNativeObject.
        initIDs();
    }

    private static native void initIDs();
    private native void createNativeObject(long lMediaEngine, AudioCapturerMode captureMode, int sampleRate, AudioStreamListener listener);

    /**
     * Checks that AudioCapturer instance in capturing state.
     * @return Returns true if capturing is active and false if not.
     */
    @Override
    public synchronized native boolean isCapturing();

    /**
     * @return if capture operation successfully start returns true otherwise returns false.
     */
    @Override
    public synchronized native boolean start();

    /**
     * Stop media capturing.
     */
    @Override
    public synchronized native void stop();

}

/*
 * Wraps the platform's audio device handling and voice-processing effects behind the
 * AudioInterface API, and links them to a native media engine through the handle given at
 * construction. Device queries, mode changes and recording or playback events go to the
 * AudioDeviceManager chosen at construction, under the read half of one read-write lock. Only
 * shutdown takes the write half, so teardown waits for every call already in progress. While a
 * recording session id is set, configureAudioAlgorithms reads the echo cancellation, gain control
 * and noise suppression modes from the shared config and starts each one natively or in software.
 * Mute flags are kept per source and combined before they are passed to native setters.
 */
package com.jaltatia.clientservices.media;

import android.content.Context;
import android.os.Build;

import com.jaltatia.clientservices.media.audio.AudioCapturer;
import com.jaltatia.clientservices.media.audio.AudioCapturerConfig;
import com.jaltatia.clientservices.media.audio.AudioCapturerException;
import com.jaltatia.clientservices.media.audio.AudioMixer;
import com.jaltatia.clientservices.media.audio.AudioMixerConfig;
import com.jaltatia.clientservices.media.audio.AudioMixerException;
import com.jaltatia.clientservices.media.audio.AudioStreamListener;
import com.jaltatia.clientservices.media.gui.NativeObject;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class AndroidAudioInterface
       extends NativeObject
       implements AudioInterface, AudioDeviceManagerListener, AudioStateListener {

	private static final Logger mLogger = Logger.getInstance(AndroidAudioInterface.class);
    /**
     * Built once when the class loads, from the platform Build fields, and logged by LogInfo each
     * time a session id is set.
     */
    static final String mSoftwareInfo = "Android SDK: " + Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE +
        ", Brand: " + Build.BRAND +	", Device: " + Build.DEVICE + ", Id: " + Build.ID ;
    static final String mHardwareInfo = "Hardware: " + Build.HARDWARE + ", Manufacturer: " + Build.MANUFACTURER +
        ", Model: " + Build.MODEL + ", Product: " + Build.PRODUCT;
    /**
     * Logged once per construction so the device model appears in the log at the start of each
     * audio interface's life.
     */
    static final String mModel = " Build.MODEL: '" + Build.MODEL + "'";

    /**
     * Cached summary strings, static so that every instance shares them; null means not yet built,
     * and the first call to the matching getter fills them in.
     */
    private static String mHardwareBlackList = null;
    private static String mSoftwareBlackList = null;

    // This is the Android specific version of an AudioInterface.
    //
    // It wraps the audio effects and the audio device manager and
    // receives the device manager and audio state callbacks.
    //
    private Context mContext = null;

    // JNI stuff
    private long mNativeMediaEngine = 0;
    /**
     * Shared mutable audio settings: the mode setters below write into this object, and the apply
     * methods read back through the getters, so a change takes effect at the next
     * configureAudioAlgorithms call.
     */
    private VoIPConfigurationAudio mConfig = null;

    // Jaltatia Audio Effects
    private int mSessionId = -1;
    /**
     * Platform effect wrapper tied to the current audio session id; the software effects act on
     * the native engine instead. Both are cleared by shutdown, after which the effect paths only
     * log errors.
     */
    private AudioEffectNative mAudioEffectNative = null;
    private AudioEffectSoftware mAudioEffectSoftware = null;
    /**
     * Receives almost every device, mode and Bluetooth call; null after shutdown, which every
     * forwarding method checks under the read lock.
     */
    private AudioDeviceManager mAudioDeviceManager = null;

    /**
     * The three mute flags are guarded by this object's monitor through the synchronized methods,
     * not by mRWLock. mAppMute and mSafeMute together give the outgoing mute, and mSpeakerMute and
     * mSafeMute together give the playback mute.
     */
    private boolean mAppMute = false;
    private boolean mSafeMute = false;
    private boolean mSpeakerMute = false;
    /**
     * Read lock for normal calls so they can run at the same time; write lock only in shutdown. It
     * is reentrant, so a method holding the read lock can call another that takes it again.
     */
    private ReentrantReadWriteLock mRWLock = null;

    /**
     * The native counterpart is created first, then both effect wrappers and the platform-specific
     * device manager, which gets this object as its listener. The lock is created last.
     */
    AndroidAudioInterface(Context context, long nativeMediaEngine,
    					  Object driver, VoIPConfigurationAudio config) {
    	mLogger.logI("AndroidAudioInterface", "{0}", mModel);

        mContext = context;
        mNativeMediaEngine = nativeMediaEngine;
        mConfig = config;

    	// Create the native counterpart of this object
        createNativeObject(mNativeMediaEngine);

        // The software effects get the same engine handle and config object that this class holds,
        // so config changes made here are visible to them.
        mAudioEffectNative = new AudioEffectNative();
        mAudioEffectSoftware = new AudioEffectSoftware(mNativeMediaEngine, mConfig);

        // Only two device managers exist here: one for the platform that IsVantagePlatform
        // reports, and the generic Android one for everything else.
        if(MediaServicesInstance.IsVantagePlatform()) {
            mAudioDeviceManager = new VantageDeviceManager(mContext, this);
        }
        else {
            mAudioDeviceManager = new AndroidDeviceManager(mContext, this);
        }

        // Every lock-taking method needs this field, so none of them can be used until
        // construction has finished.
        mRWLock = new ReentrantReadWriteLock();
    }

    /**
     * Builds the hardware summary once from three JaltatiaAudioEffects queries and reuses the
     * string on later calls, for this and any other instance.
     */
    private String GetHardwareBlacklist() {
        if(mHardwareBlackList == null) {
            // Only AEC, AGC and NS can be accessed from the HW blacklist
            mHardwareBlackList = "Is HW Blacklisted?  AEC:" + (JaltatiaAudioEffects.isAcousticEchoCancelerBlacklisted() ? "YES" : "NO") +
                ", AGC:" + (JaltatiaAudioEffects.isAutomaticGainControlBlacklisted() ? "YES" : "NO")
                + ", NS:" + (JaltatiaAudioEffects.isNoiseSuppressorBlacklisted() ? "YES" : "NO");
        }
        return mHardwareBlackList;
    }

    /**
     * Same lazy caching as the hardware version, but it asks AudioEffectSoftware whether each of
     * the three software effects is blacklisted.
     */
    private String GetSoftwareBlacklist() {
        if(mSoftwareBlackList == null) {
            mSoftwareBlackList = "Is SW Blacklisted?  AEC:" + (AudioEffectSoftware.isBlackListedForEchoCancellation() ? "YES" : "NO") +
                ", AGC:" + (AudioEffectSoftware.isBlackListedForAutomaticGainControl() ? "YES" : "NO")
                + ", NS:" + (AudioEffectSoftware.isBlackListedForNoiseSuppression() ? "YES" : "NO");
        }
        return mSoftwareBlackList;
    }

    /**
     * Tears down in a fixed order under the write lock: device manager, platform effects, software
     * effects, context, then destroy().
     */
    void shutdown() {
        // Taking the write lock waits until every reader has left, so no forwarding or configure
        // call can see a half-torn-down object; later callers find the fields null.
        mRWLock.writeLock().lock();
        mLogger.logI("shutdown", "");
        try {
            if(mAudioDeviceManager != null) {
                mAudioDeviceManager.shutdown();
                mAudioDeviceManager = null;
            }
            if(mAudioEffectNative != null) {
                mAudioEffectNative.shutdown();
                mAudioEffectNative = null;
            }
            if(mAudioEffectSoftware != null) {
                mAudioEffectSoftware.shutdown();
                mAudioEffectSoftware = null;
            }
            // An exception from any earlier step is logged and the remaining steps, including
            // destroy(), are skipped; the finally block still releases the lock.
            mContext = null;

            // Runs last, after the Java-side helpers no longer need the native object.
            destroy();
        }
        catch (Exception e) {
            mLogger.logE("shutdown", "Exception: {0}", e);
        }
        finally {
            mRWLock.writeLock().unlock();
        }
    }

    /**
     * Stores the session id, passes it to the platform effects, logs device and blacklist details,
     * then reconfigures. A value of -1 marks no active session, so configureAudioAlgorithms stops
     * the platform effects instead of applying them.
     */
    void setAudioSessionId(int sessionId) {
        // Held across configureAudioAlgorithms, which takes the read lock again; the lock is
        // reentrant, so this nesting does not block.
        mRWLock.readLock().lock();
        try {
            mLogger.logD("setAudioSessionId", ": {0}", sessionId);
            mSessionId = sessionId;
            if(mAudioEffectNative != null) {
                mAudioEffectNative.setAudioSessionId(sessionId);
            }
            else {
                mLogger.logE("setAudioSessionId", "mAudioEffectNative is null");
            }
            // Logging comes before configuration so the device and blacklist context appears just
            // ahead of the effect choices that depend on it.
            LogInfo();
            configureAudioAlgorithms();
        }
        catch (Exception e) {
            mLogger.logE("setAudioSessionId", "Exception: {0}", e);
        }
        finally {
            mRWLock.readLock().unlock();
        }
    }

    // Returns the application specific config settings for all the
    // various audio algorithms.
    //
    public VoIPConfigurationAudio getVoIPConfigurationAudio() {
        // Returns the same config object this class reads from, not a copy, so a caller's changes
        // through it take effect at the next configure pass.
        mLogger.logD("getVoIPConfigurationAudio", "= {0}", mConfig);
        return mConfig;
    }



    // Nothing for Android audio
    @Override
    public void registerRecordPlayStatusListener(AudioRecordPlayStatusListener audiolistener) {
        mLogger.logD("registerRecordPlayStatusListener", "**does nothing**");
    }



    /**
     *  Important debug and support information
     */
    private void LogInfo() {
        // The software blacklist line is written only while mAudioEffectSoftware exists, so
        // nothing is printed for it after shutdown.
        mLogger.logI("LogInfo", "{0}", mSoftwareInfo);
        mLogger.logI("LogInfo", "{0}", mHardwareInfo);
        mLogger.logI("LogInfo", "{0}", GetHardwareBlacklist());
        if(mAudioEffectSoftware != null) {
            mLogger.logI("LogInfo", "{0}", GetSoftwareBlacklist());
        }
    }



    /**
     * This function creates a AudioCapturer instance.
     *<p>
     * Implementation of this method on Android creates {@link AudioCapturerImpl} instance that is returned
     * to the application.
     *
     * @param cfg AudioCapturerConfig instance containing configuration of created AudioCapturer instance.
     * @param callback {@link AudioStreamListener} to receive samples passed from capturer to listener.
     *
     * @return Initialized {@link AudioCapturer} instance.
     * @throws AudioCapturerException if capturer creation failed.
     */
    @Override
    public AudioCapturer createAudioCapturer(AudioCapturerConfig cfg, AudioStreamListener callback)
           throws AudioCapturerException {
        // Takes no lock and reads only the engine handle, which shutdown does not reset; the new
        // capturer is owned by the caller.
        return new AudioCapturerImpl(mNativeMediaEngine, cfg, callback);
    }

    @Override
    public AudioMixer createAudioMixer(AudioMixerConfig cfg) throws AudioMixerException {
        // Like createAudioCapturer, this builds a new object on the engine handle on every call
        // and keeps no reference to it.
        return new AudioMixerImpl(mNativeMediaEngine, cfg);
    }

    // These map down to the AudioDeviceManager.
    //
    @Override
    public List<AudioDevice> getDevices() {
        // Returns null both when the manager is gone and when it throws, so callers cannot tell
        // the two cases apart from the result.
        mRWLock.readLock().lock();
        List<AudioDevice> deviceList = null;
        try {
            if(mAudioDeviceManager != null) {
                deviceList = mAudioDeviceManager.getDevices();
            }
            else {
                mLogger.logE("getDevices", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("getDevices", "Exception: {0}", e);
        }
        finally {
            mRWLock.readLock().unlock();
        }
        return deviceList;
    }

    @Override
    public AudioDevice getActiveDevice() {
        // Also called inside configureAudioAlgorithms and the apply helpers while they hold the
        // read lock. In that case it re-enters the lock, and a null result there ends the
        // configure pass through its exception handler.
        mRWLock.readLock().lock();
        AudioDevice activeAudioDevice = null;
        try {
            if(mAudioDeviceManager != null) {
                activeAudioDevice = mAudioDeviceManager.getActiveDevice();
            }
            else {
                mLogger.logE("getActiveDevice", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("getActiveDevice", "Exception: {0}", e);
        }
        finally {
            mRWLock.readLock().unlock();
        }
        return activeAudioDevice;
    }

    @Override
    public AudioDevice getUserRequestedDevice() {
        // Returns null when there is no manager or the manager throws; otherwise it returns
        // whatever device the manager last recorded as the user's choice.
        mRWLock.readLock().lock();
        AudioDevice requestedAudioDevice = null;
        try {
            if(mAudioDeviceManager != null) {
                requestedAudioDevice = mAudioDeviceManager.getUserRequestedDevice();
            }
            else {
                mLogger.logE("getUserRequestedDevice", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("getUserRequestedDevice", "Exception: {0}", e);
        }
        finally {
            mRWLock.readLock().unlock();
        }
        return requestedAudioDevice;
    }

    @Override
    public boolean setUserRequestedDevice(AudioDevice newDevice) {
        // Returns false when the manager is missing or throws, and otherwise the manager's own
        // answer.
        mRWLock.readLock().lock();
        boolean result = false;
        try {
            if(mAudioDeviceManager != null) {
                result = mAudioDeviceManager.setUserRequestedDevice(newDevice);
            }
            else {
                mLogger.logE("setUserRequestedDevice", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("setUserRequestedDevice", "Exception: {0}", e);
        }
        finally {
            mRWLock.readLock().unlock();
        }
        return result;
    }

    @Override
    public void addAudioDeviceListener(AudioDeviceListener audiodevicelistener) {
        // Listeners are stored by the manager, not here, so listeners added before shutdown are
        // dropped with the manager.
        mRWLock.readLock().lock();
        try {
            if(mAudioDeviceManager != null) {
                mAudioDeviceManager.addAudioDeviceListener(audiodevicelistener);
            }
            else {
                mLogger.logE("addAudioDeviceListener", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("addAudioDeviceListener", "Exception: {0}", e);
        }
        finally {
            mRWLock.readLock().unlock();
        }
    }

    @Override
    public void removeAudioDeviceListener(AudioDeviceListener audiodevicelistener) {
        mRWLock.readLock().lock();
        try {
            if(mAudioDeviceManager != null) {
                mAudioDeviceManager.removeAudioDeviceListener(audiodevicelistener);
            } else {
                mLogger.logE("removeAudioDeviceListener",  "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("removeAudioDeviceListener", "Exception: {0}", e);
        }
        finally {
            mRWLock.readLock().unlock();
        }
    }

    // AudioDeviceManager callback when the active device changes
    //
    @Override
    public void onActiveDeviceChanged(AudioDevice newDevice) {
        // Effects are reconfigured first, so the default-algorithm choice and echo cancellation
        // mobile sub-mode follow the new device, and the native layer is informed afterwards.
        configureAudioAlgorithms();
        updateAudioDevice(newDevice);
    }

    // Safe mute is kept apart from the application mute state so that
    // releasing safe mute does not clobber the state the user requested.
    @Override
    public synchronized void setSafeMute(boolean muted) {
        // Safe mute mutes both directions. For example, with mSpeakerMute false and mAppMute
        // false, setSafeMute(true) sends true to both native setters. setSafeMute(false) then
        // sends false to both, so the user's own flags decide again.
        mSafeMute = muted;
        // The speaker's own request is kept by ORing in mSpeakerMute, so releasing safe mute
        // leaves the speaker muted if the user muted it.
        setSpeakerMute(muted || mSpeakerMute);
        updateAudioMute();
    }



    /**
     * Method =mute()= sets the application mute state of outgoing audio.
     *
     * @param state true when mute shall be enabled, false when mute shall be disabled
     * @return true
     */
    @Override
    public synchronized boolean mute(boolean state) {
    	mLogger.logI("mute", ": {0}", state);

    	// Only the app flag is stored; updateAudioMute ORs in safe mute, so unmuting here has no
    	// audible effect while safe mute is on.
    	mAppMute = state;
    	updateAudioMute();

        return true;
    }

    /**
     * Method =isMuted()= shall return mute state previously set with =mute()= method.
     *
     * @return true when mute is enabled, false when mute is disabled.
     */
    @Override
    public synchronized boolean isMuted() {
    	// Reports only the application flag. With mAppMute false and mSafeMute true, this returns
    	// false even though native outgoing audio is muted.
    	mLogger.logD("isMuted", "= {0}", mAppMute);

        return mAppMute;
    }

    /**
     * Method =muteSpeaker()= sets the application mute state of playback audio.
     *
     * @param state mute state of speakers, true when speakers shall be muted, false when speakers shall be un-muted
     * @return true
     */
    @Override
    public synchronized boolean muteSpeaker(boolean state) {
    	mLogger.logI("muteSpeaker", ": {0}", state);

    	// The combined value reaches native code, while the stored flag keeps only the caller's
    	// request. For example, muteSpeaker(false) during safe mute stores false and still sends
    	// true.
    	mSpeakerMute = state;
    	setSpeakerMute(state || mSafeMute);
    	return true;
    }

    /**
     * Method =isSpeakerMuted()= shall return mute state of speakers previously set with =muteSpeaker()=
     * method.
     *
     * @return boolean mute state of speakers
     */
    @Override
    public synchronized boolean isSpeakerMuted() {
    	// Like isMuted, this reports the caller's own request, not the combined native state.
    	mLogger.logD("isSpeakerMuted", "= {0}", mSpeakerMute);

        return mSpeakerMute;
    }

    // Called from native code
    private void onCodecTypeChanged(boolean wideband) {
        // Forwards the narrowband or wideband flag to the device manager under the read lock; like
        // the other forwarders, it only logs when the manager is gone.
        mRWLock.readLock().lock();
        try {
            if(mAudioDeviceManager != null) {
                mAudioDeviceManager.onCodecTypeChanged(wideband);
            }
            else {
                mLogger.logE("onCodecTypeChanged", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("onCodecTypeChanged", "Exception: {0}", e);
        }
        finally {
            mRWLock.readLock().unlock();
        }
    }

    // The effective mute is the combination of the application mute
    // and the safe mute.

    // for private use from this class only
    private synchronized void updateAudioMute() {
        // The single place the outgoing mute is pushed to native code, so mute and setSafeMute
        // always send the same OR of both flags.
        setAudioMute(mAppMute || mSafeMute);
    }

    // for private use from this class only
    private native void setAudioMute(boolean mute);

    // for private use from this class only
    private native boolean getAudioMute();

    // for private use from this class only
    private native void setSpeakerMute(boolean mute);

    // for private use from this class only
    private native boolean getSpeakerMute();

    @Override
    public void setMode(AudioMode audioMode) {
        // Mode is kept only by the device manager; this class holds no copy, so the change is lost
        // if the manager is missing.
        mRWLock.readLock().lock();
        try {
            if(mAudioDeviceManager != null) {
                mAudioDeviceManager.setMode(audioMode);
            }
            else {
                mLogger.logE("setMode", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("setMode", "Exception: {0}", e);
        }
        finally {
            mRWLock.readLock().unlock();
        }
    }

    @Override
    public AudioMode getMode() {
        // Null when the manager is missing or throws.
        mRWLock.readLock().lock();
        AudioMode audioMode = null;
        try {
            if(mAudioDeviceManager != null) {
                audioMode = mAudioDeviceManager.getMode();
            }
            else {
                mLogger.logE("getMode", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("getMode", "Exception: {0}", e);
        }
        finally {
            mRWLock.readLock().unlock();
        }
        return audioMode;
    }



    /**
    * tells the AudioDeviceManager to yield Bluetooth.
    *
    * @return the result reported by the AudioDeviceManager, false on error
    */
    @Override
    public boolean yieldBluetooth() {
        // Returns false when the manager is missing or throws; otherwise it returns the manager's
        // result.
        mRWLock.readLock().lock();
        boolean result = false;
        try {
            if(mAudioDeviceManager != null) {
                result = mAudioDeviceManager.yieldBluetooth();
            }
            else {
                mLogger.logE("yieldBluetooth", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("yieldBluetooth", "Exception: {0}", e);
        }
        finally {
            mRWLock.readLock().unlock();
        }
        return result;
    }

   /**
    * Method =setYieldBluetoothOnPhoneCall()= used to set a flag for the AudioDeviceManager
    *    to yield Bluetooth during phonecalls
    *
    * @param yieldBluetoothOnPhoneCall The value to set to the flag. True means enabling the feature, False means disabling it.
    * @return the result reported by the AudioDeviceManager, false on error
    */
     @Override
     public boolean setYieldBluetoothOnPhoneCall(boolean yieldBluetoothOnPhoneCall) {
         // Only passes the flag on; the manager stores and applies it.
         mRWLock.readLock().lock();
         boolean result = false;
         try {
           if(mAudioDeviceManager != null) {
               result = mAudioDeviceManager.setYieldBluetoothOnPhoneCall(yieldBluetoothOnPhoneCall);
           }
           else {
               mLogger.logE("setYieldBluetoothOnPhoneCall", "mAudioDeviceManager is null");
           }
         }
         catch (Exception e) {
             mLogger.logE("setYieldBluetoothOnPhoneCall", "Exception: {0}", e);
         }
         finally {
           mRWLock.readLock().unlock();
         }
         return result;
     }

     /**
      * Method =isYieldBluetoothOnPhoneCall()= return the on/off state of the feature "yieldBluetoothOnPhonecall".
      *
      * @return boolean State of the feature. When feature is enabled method returns true, otherwise false.
      */
     @Override
     public boolean isYieldBluetoothOnPhoneCall() {
         // Reads the flag back from the manager and returns false when there is none, the same
         // value as the disabled state.
         mRWLock.readLock().lock();
         boolean result = false;
         try {
           if(mAudioDeviceManager != null) {
               result = mAudioDeviceManager.isYieldBluetoothOnPhoneCall();
           }
           else {
               mLogger.logE("isYieldBluetoothOnPhoneCall", "mAudioDeviceManager is null");
           }
         }
         catch (Exception e) {
             mLogger.logE("isYieldBluetoothOnPhoneCall", "Exception: {0}", e);
         }
         finally {
           mRWLock.readLock().unlock();
         }
         return result;
     }



     // Nothing to do on init
     @Override
     public void onInitRecording() {
     }

     @Override
     public void onStartRecording(int audioSessionId) {
         // The session id is set before the manager is told recording started, so the effects are
         // bound to the new session first.
         mRWLock.readLock().lock();
         try {
           // Runs inside this method's read lock and takes it again itself.
           setAudioSessionId(audioSessionId);
           if(mAudioDeviceManager != null) {
               mAudioDeviceManager.setRecordingStateOn(true, audioSessionId);
           }
           else {
               mLogger.logE("onStartRecording", "mAudioDeviceManager is null");
           }
         }
         catch (Exception e) {
             mLogger.logE("onStartRecording", "Exception: {0}", e);
         }
         finally {
           mRWLock.readLock().unlock();
         }
     }

     @Override
     public void onStopRecording(int audioSessionId) {
         // The reverse order of onStartRecording: the manager hears the stop first, then clearing
         // the session id makes the configure pass stop the platform effects.
         mRWLock.readLock().lock();
         try {
           if(mAudioDeviceManager != null) {
               mAudioDeviceManager.setRecordingStateOn(false, audioSessionId);
           }
           else {
               mLogger.logE("onStopRecording", "mAudioDeviceManager is null");
           }
           // -1 is the no-session marker that isActiveVoIPSession checks.
           setAudioSessionId(-1);
         }
         catch (Exception e) {
             mLogger.logE("onStopRecording", "Exception: {0}", e);
         }
         finally {
           mRWLock.readLock().unlock();
         }
     }

     // Nothing to do on init
     @Override
     public void onInitPlayback() {
     }



    @Override
    public void onStartPlayback(int audioSessionId) {
        // Playback events only update the manager's state; they never change the session id or the
        // effects.
        mRWLock.readLock().lock();
        try {
          if(mAudioDeviceManager != null) {
              mAudioDeviceManager.setPlaybackStateOn(true, audioSessionId);
          } else {
              mLogger.logE("onStartPlayback", "mAudioDeviceManager is null");
          }
        }
        catch (Exception e) {
            mLogger.logE("onStartPlayback", "Exception: {0}", e);
        }
        finally {
          mRWLock.readLock().unlock();
        }
    }

    @Override
    public void onStopPlayback(int audioSessionId) {
        // Mirrors onStartPlayback with the state turned off, under the same read lock.
        mRWLock.readLock().lock();
        try {
          if(mAudioDeviceManager != null) {
              mAudioDeviceManager.setPlaybackStateOn(false, audioSessionId);
          }
          else {
              mLogger.logE("onStopPlayback",  "mAudioDeviceManager is null");
          }
        }
        catch (Exception e) {
            mLogger.logE("onStopPlayback", "Exception: {0}", e);
        }
        finally {
          mRWLock.readLock().unlock();
        }
    }



    /**
    * This function creates an AudioFilePlayer instance.
    *
    * @param context the context used by the player.
    * @param audioFilePlayerListener the listener to wait for AudioFilePlayer events.
    *
    * @return a new AudioFilePlayer instance
    */
    @Override
    public AudioFilePlayer createAudioFilePlayer(Context context, AudioFilePlayerListener audioFilePlayerListener) {
        // The tone file path is read from the config when the player is created, so later config
        // changes do not reach existing players.
        return new AudioFilePlayerImpl(context, mNativeMediaEngine, audioFilePlayerListener, mConfig.getToneFilePath());
    }

    ///////////////////////////////////////////////////
    //
    // Echo cancellation mode
    //
    ///////////////////////////////////////////////////

    @Override
    public boolean setEchoCancellationMode(EchoCancellationMode echoCancellationMode)
    {
        // An unchanged mode returns true without a configure pass. A changed mode returns
        // configureAudioAlgorithms' result, whose only return statement gives true.
        boolean result = true;
        // Only reconfigure if the mode is different from the one currently in use
        if (echoCancellationMode != mConfig.getEchoCancellationMode()) {
            // Written to the shared config before reconfiguring, because applyEchoCancellation
            // reads the mode back through getEchoCancellationMode.
            mConfig.setEchoCancellationMode(echoCancellationMode);
            result = configureAudioAlgorithms();
        }
        return result;
    }

    @Override
    public EchoCancellationMode getEchoCancellationMode() {
        return mConfig.getEchoCancellationMode();
    }

    @Override
    public boolean setEchoCancellationMobileMode(EchoCancellationMobileMode echoCancellationMobileMode)
    {
        // Stored in the config only. During a configure pass, applySoftwareEchoCancellation picks
        // the software mobile sub-mode from the active device, not from this value.
        boolean result = true;
        // Only reconfigure if the mode is different from the one currently in use
        if (echoCancellationMobileMode != mConfig.getEchoCancellationMobileMode()) {
            mConfig.setEchoCancellationMobileMode(echoCancellationMobileMode);
            result = configureAudioAlgorithms();
        }
        return result;
    }

    @Override
    public EchoCancellationMobileMode getEchoCancellationMobileMode()
    {
        return mConfig.getEchoCancellationMobileMode();
    }

    ///////////////////////////////////////////////////
    //
    // Noise suppression (NoiseSuppression) mode
    //
    ///////////////////////////////////////////////////

    @Override
    public boolean setNoiseSuppressionMode(NoiseSuppressionMode noiseSuppressionMode)
    {
        // The public noise suppression mode is the config's transmit-side mode; the getter reads
        // the same field.
        boolean result = true;
        // Only reconfigure if the mode is different from the one currently in use
        if (noiseSuppressionMode != mConfig.getTransmitNoiseSuppressionMode()) {
            mConfig.setTransmitNoiseSuppressionMode(noiseSuppressionMode);
            result = configureAudioAlgorithms();
        }
        return result;
    }

    @Override
    public NoiseSuppressionMode getNoiseSuppressionMode() {
        return mConfig.getTransmitNoiseSuppressionMode();
    }

    ///////////////////////////////////////////////////
    //
    // Automatic gain control mode
    //
    ///////////////////////////////////////////////////

    @Override
    public boolean setAutomaticGainControlMode(AutomaticGainControlMode automaticGainControlMode)
    {
        // Follows the same compare, store, reconfigure pattern as the other mode setters.
        boolean result = true;
        // Only reconfigure if the mode is different from the one currently in use
        if (automaticGainControlMode != mConfig.getTransmitAutomaticGainControlMode()) {
            mConfig.setTransmitAutomaticGainControlMode(automaticGainControlMode);
            result = configureAudioAlgorithms();
        }
        return result;
    }

    @Override
    public AutomaticGainControlMode getAutomaticGainControlMode ()
    {
        return mConfig.getTransmitAutomaticGainControlMode();
    }

    ///////////////////////////////////////////////////////
    //
    // AutomaticGainControlConfiguration (AGC) config
    //
    ///////////////////////////////////////////////////////
    @Override
    public boolean setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration automaticGainControlConfiguration)
    {
        // Logs the three fields before storing; a null argument throws at this call, so nothing is
        // stored.
        mLogger.logI("setAutomaticGainControlConfiguration", ": limiterEnable: {0}, targetLeveldBOv: {1}, digitalCompressionGaindB: {2}",
        				  automaticGainControlConfiguration.isLimiterEnabled(),
        				  automaticGainControlConfiguration.getTargetLeveldBOv(),
        				  automaticGainControlConfiguration.getDigitalCompressionGaindB());
        // No configure pass is started; the stored values reach the software AGC at the next pass
        // that sets software AGC to a mode other than OFF.
        mConfig.setAutomaticGainControlConfiguration(automaticGainControlConfiguration);
        return true;
    }

    @Override
    public AutomaticGainControlConfiguration getAutomaticGainControlConfiguration()
    {
    	// Also used by applySoftwareAutomaticGainControl to fetch the values it passes to the
    	// software AGC.
    	AutomaticGainControlConfiguration result = mConfig.getAutomaticGainControlConfiguration();
        mLogger.logD("getAutomaticGainControlConfiguration", "= limiterEnable:{0} targetLeveldBOv: {1} digitalCompressionGaindB: {2}",
        				  result.isLimiterEnabled(),
        				  result.getTargetLeveldBOv(),
        				  result.getDigitalCompressionGaindB());
        return result;
    }

    // Helper functions for configureAudioAlgorithms
    private boolean isActiveVoIPSession() {
        // A session counts as active for any id except -1, including 0.
        boolean bResult = mSessionId != -1;
        mLogger.logD("isActiveVoIPSession", "= {0}",  bResult);
        return bResult;
    }

    /**
     * This function applies the configured audio algorithms while an audio session is active,
     * otherwise it stops the native effects.
     *
     * @return true
     */
    private boolean configureAudioAlgorithms() {
      // Read lock, so this can run inside setAudioSessionId and onActiveDeviceChanged paths and
      // still wait for shutdown.
      mRWLock.readLock().lock();
      try {
        if(isActiveVoIPSession()) {
            // This getActiveDevice call is only for logging, but it re-enters the read lock and
            // returns null if the manager is gone.
            mLogger.logI("configureAudioAlgorithms", "apply settings to device {0}", getActiveDevice());
            // Both wrappers must exist because the apply helpers dereference them without further
            // checks.
            if(mAudioEffectNative != null && mAudioEffectSoftware != null) {
                // Fixed order: echo cancellation, then gain control, then noise suppression; an
                // exception in one skips the rest and is logged below.
                applyEchoCancellation();
                applyAutomaticGainControl();
                applyNoiseSuppression();
            } else {
                mLogger.logE("configureAudioAlgorithms", " effect is null: mAudioEffectNative={0} mAudioEffectSoftware={1}", mAudioEffectNative, mAudioEffectSoftware );
            }
        } else {
            // With no session, only the platform effects are stopped; software effect modes are
            // left as they were.
            mLogger.logD("configureAudioAlgorithms", "stop");
            if(mAudioEffectNative != null) {
                mAudioEffectNative.stop();
            } else {
                mLogger.logE("configureAudioAlgorithms", "mAudioEffectNative is null");
            }
        }
      }
      catch (Exception e) {
        // Errors from the apply helpers, such as a null active device, end here and do not reach
        // the mode setters.
        mLogger.logE("configureAudioAlgorithms", "Exception: {0}", e);
      }
      finally {
          mRWLock.readLock().unlock();
      }
      // The only return value is true, so callers that pass this result on always report success.
      return true;
    }

    /**
     * Used only as a log label when getDefaultAudioAlgorithm reports its choice.
     */
    private enum AudioEffect {
        AUTOMATIC_GAIN_CONTROL,
        ECHO_CANCELLATION,
        NOISE_SUPPRESSION
    }

    /**
     * getDefaultAudioAlgorithm returns only OFF or ANDROID; the apply helpers compare against
     * those two.
     */
    private enum AudioAlgorithm {
        OFF,
        SOFTWARE,
        ANDROID
    }

    /**
     * The choice depends only on the active device type and is the same for all three effects. A
     * Bluetooth headset gives OFF for each, and any other device gives ANDROID.
     */
    private AudioAlgorithm getDefaultAudioAlgorithm(AudioEffect audioEffect) {
        AudioAlgorithm audioAlgorithm;
        String reason;

        // This calls getActiveDevice again instead of reusing an earlier value, so the device is
        // read once per effect during a configure pass.
        if(getActiveDevice().getType() == AudioDevice.Type.BLUETOOTH_HEADSET) {
            reason = "bluetooth connected";
            audioAlgorithm = AudioAlgorithm.OFF;
        }
        else {
            reason = "default";
            audioAlgorithm = AudioAlgorithm.ANDROID;
        }

        mLogger.logI("getDefaultAudioAlgorithm", "({0}) = {1} ({2})", audioEffect, audioAlgorithm, reason);
        return audioAlgorithm;
    }

    /**
     * Exactly one of platform or software AGC ends up running, or neither. OFF and the Bluetooth
     * default stop both. DEFAULT on another device and NATIVE try the platform AGC and fall back
     * to software DEFAULT if it fails to start. Any other mode runs in software only.
     */
    private void applyAutomaticGainControl() {
        AutomaticGainControlMode automaticGainControlMode = getAutomaticGainControlMode();

        // OFF stops the platform effect and sends OFF to software AGC, so no gain control runs.
        if(automaticGainControlMode.equals(AutomaticGainControlMode.OFF)) {
            mAudioEffectNative.stopAutomaticGainControl();
            applySoftwareAutomaticGainControl(AutomaticGainControlMode.OFF);
        }
        else if(automaticGainControlMode.equals(AutomaticGainControlMode.DEFAULT)) {
            // Example: DEFAULT on a wired headset gives ANDROID. If startAutomaticGainControl
            // returns false, the platform AGC is stopped and software AGC is set to DEFAULT.
            AudioAlgorithm defaultAudioAlgorithm = getDefaultAudioAlgorithm(AudioEffect.AUTOMATIC_GAIN_CONTROL);
            if(defaultAudioAlgorithm.equals(AudioAlgorithm.OFF)) {
                mAudioEffectNative.stopAutomaticGainControl();
                applySoftwareAutomaticGainControl(AutomaticGainControlMode.OFF);
            }
            else if(defaultAudioAlgorithm.equals(AudioAlgorithm.ANDROID) && mAudioEffectNative.startAutomaticGainControl()) {
                applySoftwareAutomaticGainControl(AutomaticGainControlMode.OFF);
            }
            else {
                // Reached only when ANDROID was chosen but the platform effect failed to start,
                // since the default is never SOFTWARE.
                mAudioEffectNative.stopAutomaticGainControl();
                applySoftwareAutomaticGainControl(AutomaticGainControlMode.DEFAULT);
            }
        }
        else if(automaticGainControlMode.equals(AutomaticGainControlMode.NATIVE)) {
            // NATIVE takes the same fallback as DEFAULT, but it does not check for Bluetooth.
            if(mAudioEffectNative.startAutomaticGainControl()) {
                applySoftwareAutomaticGainControl(AutomaticGainControlMode.OFF);
            }
            else {
                mAudioEffectNative.stopAutomaticGainControl();
                applySoftwareAutomaticGainControl(AutomaticGainControlMode.DEFAULT);
            }
        }
        else {
            // This is a mode we need to use in software
            mAudioEffectNative.stopAutomaticGainControl();
            applySoftwareAutomaticGainControl(automaticGainControlMode);
        }
    }

    /**
     * The stored AGC configuration is pushed only when the software accepted the mode and the mode
     * is not OFF, so turning AGC off leaves the software configuration alone.
     */
    private void applySoftwareAutomaticGainControl(AutomaticGainControlMode automaticGainControlMode) {
        mLogger.logI("applySoftwareAutomaticGainControl", ": {0}", automaticGainControlMode);
        if(mAudioEffectSoftware != null) {
            // If setAutomaticGainControlMode returns false, the configuration step is skipped too.
            if(mAudioEffectSoftware.setAutomaticGainControlMode(automaticGainControlMode) &&
                !automaticGainControlMode.equals(AutomaticGainControlMode.OFF)) {
                mAudioEffectSoftware.setAutomaticGainControlConfiguration(getAutomaticGainControlConfiguration());
            }
        }
        else {
            mLogger.logE("applySoftwareAutomaticGainControl", "mAudioEffectSoftware is null");
        }
    }

    /**
     * Same decision table as applyAutomaticGainControl, applied to echo cancellation.
     */
    private void applyEchoCancellation() {
        EchoCancellationMode echoCancellationMode = getEchoCancellationMode();

        if(echoCancellationMode.equals(EchoCancellationMode.OFF)) {
            mAudioEffectNative.stopEchoCancellation();
            applySoftwareEchoCancellation(EchoCancellationMode.OFF);
        }
        else if(echoCancellationMode.equals(EchoCancellationMode.DEFAULT)) {
            AudioAlgorithm defaultAudioAlgorithm = getDefaultAudioAlgorithm(AudioEffect.ECHO_CANCELLATION);
            if(defaultAudioAlgorithm.equals(AudioAlgorithm.OFF)) {
                mAudioEffectNative.stopEchoCancellation();
                applySoftwareEchoCancellation(EchoCancellationMode.OFF);
            }
            else if(defaultAudioAlgorithm.equals(AudioAlgorithm.ANDROID) && mAudioEffectNative.startEchoCancellation()) {
                // This calls the software setter directly, so it writes no log line from
                // applySoftwareEchoCancellation and makes no mobile sub-mode choice.
                mAudioEffectSoftware.setEchoCancellationMode(EchoCancellationMode.OFF);
            }
            else {
                mAudioEffectNative.stopEchoCancellation();
                applySoftwareEchoCancellation(EchoCancellationMode.DEFAULT);
            }
        }
        else if(echoCancellationMode.equals(EchoCancellationMode.NATIVE)) {
            if(mAudioEffectNative.startEchoCancellation()) {
                applySoftwareEchoCancellation(EchoCancellationMode.OFF);
            }
            else {
                mAudioEffectNative.stopEchoCancellation();
                applySoftwareEchoCancellation(EchoCancellationMode.DEFAULT);
            }
        }
        else {
            // This is a mode we need to use in software
            mAudioEffectNative.stopEchoCancellation();
            applySoftwareEchoCancellation(echoCancellationMode);
        }
    }

    /**
     * After the software accepts MOBILE or DEFAULT, this picks the mobile sub-mode from the active
     * device: SPEAKERPHONE for the built-in speaker, QUIET_EARPIECE_OR_HEADSET for other
     * non-Bluetooth devices, and DEFAULT for a Bluetooth headset.
     */
    private void applySoftwareEchoCancellation(EchoCancellationMode echoCancellationMode) {
        mLogger.logI("applySoftwareEchoCancellation", ": {0}", echoCancellationMode);
        if(mAudioEffectSoftware.setEchoCancellationMode(echoCancellationMode) &&
            (echoCancellationMode.equals(EchoCancellationMode.MOBILE) || echoCancellationMode.equals(EchoCancellationMode.DEFAULT))) {
            // The speaker is matched by equality with AudioDevice.speaker, while the other
            // branches test only the device type.
            if(getActiveDevice().equals(AudioDevice.speaker)) {
                mAudioEffectSoftware.setEchoCancellationMobileMode(EchoCancellationMobileMode.SPEAKERPHONE);
            }
            else if (getActiveDevice().getType() != AudioDevice.Type.BLUETOOTH_HEADSET) {
                mAudioEffectSoftware.setEchoCancellationMobileMode(EchoCancellationMobileMode.QUIET_EARPIECE_OR_HEADSET);
            }
            else {
                mAudioEffectSoftware.setEchoCancellationMobileMode(EchoCancellationMobileMode.DEFAULT);
            }
        }
    }

    /**
     * Same decision table as the other two effects. Software noise suppression is set by mode
     * alone, and no extra configuration is sent.
     */
    private void applyNoiseSuppression() {
        NoiseSuppressionMode noiseSuppressionMode = getNoiseSuppressionMode();

        if(noiseSuppressionMode.equals(NoiseSuppressionMode.OFF)) {
            mAudioEffectNative.stopNoiseSuppression();
            mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.OFF);
        }
        else if(noiseSuppressionMode.equals(NoiseSuppressionMode.DEFAULT)) {
            AudioAlgorithm defaultAudioAlgorithm = getDefaultAudioAlgorithm(AudioEffect.NOISE_SUPPRESSION);
            if(defaultAudioAlgorithm.equals(AudioAlgorithm.OFF)) {
                mAudioEffectNative.stopNoiseSuppression();
                mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.OFF);
            }
            else if(defaultAudioAlgorithm.equals(AudioAlgorithm.ANDROID) && mAudioEffectNative.startNoiseSuppression()) {
                mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.OFF);
            }
            else {
                mAudioEffectNative.stopNoiseSuppression();
                mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.DEFAULT);
            }
        }
        else if(noiseSuppressionMode.equals(NoiseSuppressionMode.NATIVE)) {
            if(mAudioEffectNative.startNoiseSuppression()) {
                mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.OFF);
            }
            else {
                mAudioEffectNative.stopNoiseSuppression();
                mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.DEFAULT);
            }
        }
        else {
            mAudioEffectNative.stopNoiseSuppression();
            // The platform effect is stopped first, so a software-only mode never runs alongside
            // the platform suppressor.
            mAudioEffectSoftware.setNoiseSuppressionMode(noiseSuppressionMode);
        }
    }

    // Function to call native to track audio device changes
    private native void createNativeObject(long mediaEngine);
    /**
     * Native sink for the device value that updateAudioDevice computes after each active-device
     * change.
     */
    private native void setAudioDevice(int jaltatiaAudioDeviceValue);

    /**
     * This function sets the DiffServ Code Point.
     *
     * @param dscp The DiffServ Code Point.
     * @return true if the DSCP was updated. False in case of error during set.
     */
    @Override
    public native boolean setDscp(int dscp);

    /**
     * Called only from onActiveDeviceChanged, after the effects have been reconfigured for the new
     * device.
     */
    private void updateAudioDevice(AudioDevice newDevice)
    {
        int jaltatiaAudioDeviceValue = 0;

        // Inform the native layer about the device change
        setAudioDevice(jaltatiaAudioDeviceValue);
    }
}

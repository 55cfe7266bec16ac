/*
 * Wraps a native client and routes its callbacks to the application. The constructor sets the
 * application, builds the callback handler, platform services and media engine, and only then
 * calls nativeInit, which takes both. Every instance method first checks mNativeStorage and takes
 * a Java-only path when it is zero: null for the download service, INTERNAL_ERROR for createUser,
 * an immediate local shutdown. When native code calls onCallbacksPending, an empty message is
 * posted so processCallbacks runs on the chosen looper. A shutdown always ends in
 * onClientShutdown, which releases the media engine, the platform services and the application
 * before telling the listener.
 */
package com.jaltatia.clientservices.client;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.downloadservice.DownloadService;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.provider.media.MediaConfiguration;
import com.jaltatia.clientservices.user.User;
import com.jaltatia.clientservices.user.UserConfiguration;

/**
 * The client of the core: the entry to the SDK. It sets the application, gives the core its
 * platform services, makes the media engine from the configuration and creates users. The core
 * queues its callbacks and asks for them to be run (onCallbacksPending); they then run on the
 * looper the client was given, so every listener of the client, its users and their calls is
 * called on that looper.
 */
public class Client {

    /**
     * Level of an SDK log message. A lower intValue is more severe.
     */
    public enum LogLevel {
        /**
         * These numbers reach the native filter through intValue in setLogLevel, so changing one
         * changes what the core receives; the ordinal is not used.
         */
        ERROR(0),
        WARNING(1),
        INFO(2),
        DEBUG(3);

        private final int mValue;

        LogLevel(int value) {
            mValue = value;
        }

        /**
         * @return the numeric value of the level; messages above the configured value are dropped
         */
        public int intValue() {
            return mValue;
        }
    }

    /**
     * Receives the SDK log messages in place of logcat.
     */
    public interface LogListener {
        /**
         * Called for each message that passes the level filter.
         *
         * @param level level of the message
         * @param tag tag of the message, may be null
         * @param message text of the message
         */
        void onLogMessage(LogLevel level, String tag, String message);
    }

    // The core's libraries are loaded by MediaConfiguration, which the client configuration holds,
    // before any native method here runs.

    /**
     * Nonzero while the core's client is attached; nativeInit sets it.
     */
    private long mNativeStorage = 0;

    /**
     * May be null; onCreateUserSuccessful and onClientShutdown check it before each call.
     */
    private final ClientListener mListener;
    /**
     * Bound to the given looper, or to the main looper when none is given; every queued core
     * callback runs on it.
     */
    private final CallbackHandler mCallbackHandler;
    /**
     * Kept so that onClientShutdown can call cleanup once the core has stopped.
     */
    private final PlatformServicesImpl mPlatformServices;
    /**
     * Created in the constructor and closed only in onClientShutdown; nativeInit receives its
     * native engine handle.
     */
    private final MediaServicesInstance mMediaEngine;

    /**
     * Creates the client and the core behind it.
     *
     * @param clientConfiguration configuration of the client; its media configuration makes the
     *                            media engine
     * @param application         the application; it is set as the process's {@code App}
     * @param clientListener      told of created users and of the end of a shutdown
     * @param looper              the looper on which all callbacks are invoked; null for the main
     *                            looper
     */
    public Client(ClientConfiguration clientConfiguration, Application application, ClientListener clientListener, Looper looper) {
        mListener = clientListener;
        // App.release in onClientShutdown undoes this.
        App.set(application);
        mCallbackHandler = new CallbackHandler(this, looper != null ? looper : Looper.getMainLooper());

        // The platform services and the media engine exist before the core is created, which
        // takes both.
        mPlatformServices = new PlatformServicesImpl(application);
        // Never null here: ClientConfiguration sets the field at construction and has no setter. A
        // null clientConfiguration throws a NullPointerException on this line.
        MediaConfiguration mediaConfiguration = clientConfiguration.getMediaConfiguration();
        // The engine gets the looper argument as given, null included; only the callback handler
        // above substitutes the main looper.
        mMediaEngine = new MediaServicesInstance(application, mediaConfiguration.getVoIPConfigurationAudio(),
                mediaConfiguration.getVoIPConfigurationVideo(), looper);

        // Runs last because it takes the two objects built above. If it leaves mNativeStorage at
        // 0, the client still exists, but every later call takes its fallback path.
        nativeInit(clientConfiguration, mPlatformServices, mMediaEngine.getNativeMediaEngine());
    }

    /**
     * The gate that getDownloadService, createUser and shutdown check before any instance native
     * call.
     */
    private boolean hasNativeClient() {
        return mNativeStorage != 0;
    }

    /**
     * @return the media engine made from the client's media configuration
     */
    public MediaServicesInstance getMediaEngine() {
        return mMediaEngine;
    }

    /**
     * @return the download service of the core, or null without a native client
     */
    public DownloadService getDownloadService() {
        return hasNativeClient() ? nativeGetDownloadService() : null;
    }

    /**
     * Create a user. The handler is told of the new user, or of the reason it was not created.
     *
     * @param userConfiguration configuration of the user
     * @param completionHandler told of the result
     */
    public void createUser(UserConfiguration userConfiguration, CreateUserCompletionHandler completionHandler) {
        // With a native client the result arrives later, on the looper, through
        // onCreateUserSuccessful or onCreateUserFailed. Without one, the failure is reported at
        // once on the caller's thread.
        if (hasNativeClient()) {
            nativeCreateUser(userConfiguration, completionHandler);
        } else if (completionHandler != null) {
            // INTERNAL_ERROR is the only reason the Java side creates itself; every other reason
            // comes through onCreateUserFailed.
            completionHandler.onError(new UserCreatedException(UserCreatedException.FailureReason.INTERNAL_ERROR));
        }
    }

    /**
     * Shut the client down: its users are removed and the core stops. The media engine, the
     * platform services and the application are then released and the listener's
     * onClientShutdown follows.
     *
     * @param graceful true to unregister the users before stopping
     */
    public void shutdown(boolean graceful) {
        // Without a native client nothing is queued, so the release sequence in onClientShutdown
        // runs at once on the caller's thread.
        if (hasNativeClient()) {
            nativeShutdown(graceful);
        } else {
            onClientShutdown();
        }
    }

    /**
     * Set the level of the messages the SDK logs.
     */
    public static void setLogLevel(LogLevel logLevel) {
        // Static: it needs no Client instance or native handle. The Java log filter is set before
        // the native one.
        Log.setLogLevel(logLevel);
        // The native side receives the number from intValue, for example 1 for WARNING, not the
        // enum.
        nativeSetLogLevel(logLevel.intValue());
    }

    /**
     * @return the version of the SDK
     */
    public static String getVersion() {
        // Static native call. It needs the core's libraries to be loaded, but no client.
        return nativeGetVersion();
    }

    ///////////////////////////////////////////////////////////////
    // Callbacks called by the core
    ///////////////////////////////////////////////////////////////

    private void onCallbacksPending() {
        // The message carries nothing; processCallbacks runs whatever the core has queued.
        mCallbackHandler.sendEmptyMessage(0);
    }

    /**
     * The listener is told before the handler, so a ClientListener sees each new user before the
     * caller of createUser does.
     */
    private void onCreateUserSuccessful(User user, CreateUserCompletionHandler completionHandler) {
        if (mListener != null) {
            mListener.onClientUserCreated(this, user);
        }
        if (completionHandler != null) {
            completionHandler.onSuccess(user);
        }
    }

    /**
     * Only the handler hears of failures, because ClientListener has no failure callback.
     */
    private void onCreateUserFailed(UserCreatedException.FailureReason failureReason, CreateUserCompletionHandler completionHandler) {
        if (completionHandler != null) {
            completionHandler.onError(new UserCreatedException(failureReason));
        }
    }

    /**
     * Order matters: the media engine is closed, the platform services are cleaned up, the App is
     * released, and only then is the listener told. The listener therefore runs after all three
     * are gone.
     */
    private void onClientShutdown() {
        mMediaEngine.close();
        mPlatformServices.cleanup();
        App.release();
        if (mListener != null) {
            mListener.onClientShutdown(this);
        }
    }

    /**
     * Runs the core's queued callbacks on the client's looper.
     */
    protected static class CallbackHandler extends Handler {
        private final Client mClient;

        CallbackHandler(Client client, Looper looper) {
            super(looper);
            mClient = client;
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message leads to one processCallbacks call, whatever its what value, so
            // several posted messages give several calls.
            mClient.processCallbacks();
        }
    }

    /**
     * mediaEngine is the handle from MediaServicesInstance.getNativeMediaEngine.
     */
    private native void nativeInit(ClientConfiguration clientConfiguration, PlatformServices platformServices, long mediaEngine);

    private native void nativeCreateUser(UserConfiguration userConfiguration, CreateUserCompletionHandler completionHandler);

    private native void nativeShutdown(boolean graceful);

    private native DownloadService nativeGetDownloadService();

    /**
     * In the code here it is called only from CallbackHandler, so it always runs on the client's
     * looper.
     */
    private native void processCallbacks();

    private static native void nativeSetLogLevel(int logLevel);

    private static native String nativeGetVersion();
}

/*
 * Tracks the display rotation by registering a binder rotation watcher with the window manager
 * service, which it reaches through reflection, and passes each change on to registered listeners.
 * The single instance is built when the class loads. Its constructor registers the watcher and
 * seeds the stored rotation with the value that the registration call returns. The watcher's
 * callback goes into dispatchRotationChanged, which updates the stored value and notifies
 * listeners under the same lock that guards addListener and removeListener. A listener added
 * during a dispatch therefore waits, then receives the current value.
 */
package com.jaltatia.clientservices.media.capture;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.Surface;

import com.jaltatia.clientservices.media.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for receiving device rotation events. Handles
 * both variants of the hidden watchRotation registration method.
 * @hide
 */
class RotationEventDispatcher {
    private static final Logger mLog = Logger.getInstance(RotationEventDispatcher.class);

    /**
     * Singleton
     */
    private static RotationEventDispatcher s_singleton = new RotationEventDispatcher();

    /** @return The singleton */
    static RotationEventDispatcher getSharedInstance() {
        // The instance is created eagerly by the static initializer, so the reflective
        // registration in the constructor runs the first time this class is touched, not on the
        // first call here.
        return s_singleton;
    }

    /**
     * Most recent rotation
     */
    private int m_displayRotationEnum = Surface.ROTATION_0;

    /**
     * Registered listeners
     */
    private List<RotationEventListener> m_listeners = new ArrayList<RotationEventListener>();

    /**
     * Register for rotation events
     * @param listener Listener to receive notifications
     */
    synchronized void addListener(RotationEventListener listener) {
        m_listeners.add(listener);
        // The new listener gets the stored rotation right away, so it does not have to wait for
        // the next change to learn the state. Before any event arrives, or if registration failed,
        // that value is ROTATION_0.
        listener.onRotationChanged(m_displayRotationEnum);
    }

    /**
     * Remove listener for rotation events
     * @param listener Listener to receive notifications
     */
    synchronized void removeListener(RotationEventListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * Dispatch the rotation event to the listeners
     * @param displayRotationEnum New rotation enum to distribute
     */
    synchronized void dispatchRotationChanged(int displayRotationEnum) {
        // The value is stored before listeners run, so a listener added afterwards is seeded with
        // this rotation. Listeners run while this object's lock is held, so a listener that blocks
        // holds up registration and removal too.
        m_displayRotationEnum = displayRotationEnum;
        mLog.logW("dispatchRotationChanged", "{0} degrees", getRotationDegrees(displayRotationEnum));
        for (RotationEventListener listener : m_listeners) {
            listener.onRotationChanged(displayRotationEnum);
        }
    }

    /**
     * Convert the rotation enum to degrees
     * @param displayRotationEnum The enum
     * @return Rotation in degrees
     */
    static int getRotationDegrees(int displayRotationEnum) {
        // This is the fallback for any value outside the four Surface constants, for example -1 or
        // 4, which returns 0 degrees. ROTATION_90 returns 90.
        int displayRotationDegrees = 0;
        switch (displayRotationEnum) {
            case Surface.ROTATION_0:
                displayRotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                displayRotationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                displayRotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                displayRotationDegrees = 270;
                break;
        }
        return displayRotationDegrees;
    }

    /**
     * Internal
     */
    private RotationEventDispatcher() {
        try {
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            if (loader == null) {
                throw (new NullPointerException("ClassLoader is null."));
            }

            Object[] serviceArgs = new Object[1];

            //uses : ServiceManager.getService("window");
            String className = "android.os.ServiceManager";
            Class<?> serviceManagerClass = loader.loadClass(className);
            Method getServiceMethod = serviceManagerClass.getDeclaredMethod(
                    "getService",  String.class);
            // The static getService method is invoked with a null receiver. It returns the raw
            // binder for the window service, which asInterface below wraps into a callable proxy.
            IBinder retbinder = (IBinder) getServiceMethod.invoke(null, "window");
            serviceArgs[0] = retbinder;

            //uses : IWindowManager.Stub.asInterface(serviceManager.getService("window"));
            className = "android.view.IWindowManager$Stub";
            Class<?> iwindowManagerStubClass = loader.loadClass(className);
            Method asInterfaceMethod = iwindowManagerStubClass.getDeclaredMethod(
                    "asInterface", IBinder.class);
            IInterface windowManager = (IInterface) asInterfaceMethod.invoke(null, serviceArgs);

            Object[] retArg = new Object[1];

            // anonymous class extends IRotationWatcher.Stub
            IRotationWatcher.Stub watcher =
                    new IRotationWatcher.Stub() {
                        // This runs as an incoming binder call, so it arrives on a binder thread
                        // rather than the thread that built the dispatcher. It waits for the lock
                        // if a dispatch or listener change is in progress.
                        public void onRotationChanged(int displayRotationEnum)
                                throws RemoteException {
                            dispatchRotationChanged(displayRotationEnum);
                        }
                    };
            retArg[0] = watcher;

            try  {
                //uses : windowManager.watchRotation(rotationWatcher)
                Method watchRotationmethod = windowManager.getClass().getMethod(
                        "watchRotation", IRotationWatcher.class);
                // The registration's return value is the current rotation, which replaces the
                // ROTATION_0 default before any listener is added.
                m_displayRotationEnum = (Integer)watchRotationmethod.invoke(windowManager, retArg);
                mLog.logW("RotationEventDispatcher", "watchRotation(listener) = enum: {0}",
                        m_displayRotationEnum);
            }
            catch (NoSuchMethodException exc) {
                // Fall back to the variant that also takes a display id
                Method watchRotationmethod = windowManager.getClass().getMethod(
                        "watchRotation", IRotationWatcher.class, int.class);
                // The display id is fixed to the default display, so rotation of any other display
                // is not tracked.
                m_displayRotationEnum =
                        (Integer)watchRotationmethod.invoke(windowManager, retArg[0], Display.DEFAULT_DISPLAY);
                mLog.logW("RotationEventDispatcher", "watchRotation(listener, DEFAULT_DISPLAY) = enum: {0}",
                        m_displayRotationEnum);
            }
            mLog.logW("RotationEventDispatcher", "{0} degrees", getRotationDegrees(m_displayRotationEnum));
        }
        catch (Exception e) {
            // Any reflection or binder failure ends up here. The instance still exists, keeps
            // ROTATION_0, and never receives events.
            mLog.logE("RotationEventDispatcher", "Exception", e);
        }
    }
}

package com.jaltatia.clientservices.base;

import android.app.Application;
import android.content.Context;

/**
 * {@code} App - singleton class to access Application resources
 */
public class App {

    private static Application mApp;
    // Number of clients that are currently connected to this singleton
    private static int currentClientsNumber = 0;

    private App() {
        // Avoid instantiation
    }

    /**
     * Get Application object.
     *
     * @return Instance of Application object
     */
    public static synchronized Application get() {
        return mApp;
    }

    /**
     * Set Application object.
     *
     * @param app Instance of target application.
     * @return true if operation is success.
     */
    public static boolean set(final Application app) {
        synchronized (App.class) {
            // While one Application is held, a different one is refused. Registering the same one
            // again counts as one more client.
            if (App.mApp != app) {
                if (App.mApp == null) {
                    App.mApp = app;
                    currentClientsNumber = 1;
                    return true;
                } else {
                    return false;
                }
            } else {
                // Passing null while none is set reports success without counting a client.
                if (App.mApp != null) {
                    currentClientsNumber++;
                }
                return true;
            }
        }
    }

    /**
     * Release Application and clear the data linked to it.
     */
    public static synchronized void release() {
        // The count never drops below zero. mApp is cleared only when the last client releases, so
        // each successful set needs one matching release.
        if (currentClientsNumber > 0) {
            currentClientsNumber--;
        }
        if (currentClientsNumber == 0) {
            mApp = null;
        }
    }

    /**
     * Get Application Context.
     *
     * @return Instance of Application Context object
     */
    public static Context getContext() {
        synchronized (App.class) {
            // Callers must handle null when no Application has been set.
            if (App.mApp == null) {
                return null;
            }
            return App.mApp.getApplicationContext();
        }
    }
}

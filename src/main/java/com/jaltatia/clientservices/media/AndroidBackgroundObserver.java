/*
 * Holds one shared foreground/background flag for the process and notifies java.util.Observer
 * listeners whenever it flips.
 */
package com.jaltatia.clientservices.media;

import java.util.Observable;

public class AndroidBackgroundObserver extends Observable {
    private boolean isInBackground;

    private AndroidBackgroundObserver() {
        isInBackground = false;
    }

    /**
     * The instance is created on the first getInstance call, and class initialization makes that
     * creation happen once.
     */
    private static class BackgroundObserverHolder {
        private static final AndroidBackgroundObserver instance = new AndroidBackgroundObserver();
    }

    public static AndroidBackgroundObserver getInstance() {
        return BackgroundObserverHolder.instance;
    }

    public void setBackgroundStatus(boolean newStatus) {
        if (isInBackground == newStatus)
            // Status didn't change, no need to notify.
            return;

        isInBackground = newStatus;
        // setChanged is required, or notifyObservers sends nothing.
        setChanged();
        notifyObservers();
    }

    public boolean getBackgroundStatus() {
        return isInBackground;
    }
}

package com.jaltatia.clientservices.media.capture;

/**
 * Receives display rotation changes from {@link RotationEventDispatcher}.
 */
interface RotationEventListener {

    /**
     * Called when the display rotation changes, and once with the current rotation when the
     * listener is added.
     *
     * @param displayRotationEnum One of the android.view.Surface ROTATION_ constants.
     */
    void onRotationChanged(int displayRotationEnum);
}

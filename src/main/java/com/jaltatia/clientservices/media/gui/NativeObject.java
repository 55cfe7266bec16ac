/*
 * Holds the native pointer that a subclass's creation fills in. destroy passes control to native
 * code, which uses that pointer to free the object.
 */
package com.jaltatia.clientservices.media.gui;

/**
 * Base of the Java objects that wrap an object of the native media core. A subclass's
 * createNativeObject makes the core create its object and keep the pointer in mNativeStorage;
 * destroy() releases it.
 */
public abstract class NativeObject implements Destroyable {

    /**
     * Set by the core; 0 before the native object exists and after destroy().
     */
    private long mNativeStorage = 0;

    /**
     * Releases the native object. Failure to destroy the instance leaks the native object.
     */
    @Override
    public void destroy() {
        // A subclass that overrides destroy must still reach this call, or the native object
        // leaks.
        destroyNativeObject();
    }

    private native void destroyNativeObject();
}

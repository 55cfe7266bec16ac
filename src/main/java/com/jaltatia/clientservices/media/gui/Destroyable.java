package com.jaltatia.clientservices.media.gui;

/**
 * An object that holds resources (native objects, threads, views) which must be released
 * explicitly when it is no longer used.
 */
public interface Destroyable {

    /**
     * Releases the resources held by this object. The object must not be used afterwards.
     */
    void destroy();
}

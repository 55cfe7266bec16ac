/*
 * Thin wrapper over android.util.Log that keeps one tag per instance and maps java.util.logging
 * level names to Android priorities: finer to verbose, fine to debug, info to info, warning to
 * warn and severe to error.
 */
package com.jaltatia.callprovider.base.logger;

import android.util.Log;

/**
 * Logger of the call provider and the customer SDK. The levels carry java.util.logging's names
 * and are written to the Android log under the logger's name as tag.
 */
public class Logger {

    private final String mTag;

    private Logger(String tag) {
        mTag = tag;
    }

    /**
     * Returns a logger that writes under the given tag.
     *
     * @param name the tag, usually the simple name of the calling class
     * @return the logger
     */
    public static Logger getLogger(String name) {
        // Each call builds a fresh instance and nothing is cached, so two loggers made with one
        // name are distinct objects that write identically.
        return new Logger(name);
    }

    public void finer(String message) {
        Log.v(mTag, message);
    }

    public void fine(String message) {
        Log.d(mTag, message);
    }

    public void info(String message) {
        Log.i(mTag, message);
    }

    public void warning(String message) {
        Log.w(mTag, message);
    }

    public void severe(String message) {
        Log.e(mTag, message);
    }
}

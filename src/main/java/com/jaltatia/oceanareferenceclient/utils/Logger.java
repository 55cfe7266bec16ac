/*
 * Thin wrapper that sends info to Log.i and warning to Log.w with the name as tag. getLogger
 * builds a new instance on each call.
 */
package com.jaltatia.oceanareferenceclient.utils;

import android.util.Log;

/**
 * The app's logger: java.util.logging's level names, written to the Android log under the
 * logger's name.
 */
public class Logger {

    private final String mTag;

    private Logger(String tag) {
        mTag = tag;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void info(String message) {
        Log.i(mTag, message);
    }

    public void warning(String message) {
        Log.w(mTag, message);
    }
}

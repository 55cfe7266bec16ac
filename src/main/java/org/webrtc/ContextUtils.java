/*
 * A static holder: initialize() stores context.getApplicationContext() instead of the context it
 * was given, so the passed object itself is not kept. A null argument throws
 * IllegalArgumentException, and until the first call the getter returns null.
 */
package org.webrtc;

import android.content.Context;

/**
 * Keeps the application context for the native media engine, which fetches it from here.
 */
public class ContextUtils {
	private static Context applicationContext;

	/**
	 * Stores the application context of the given context. Called once before the engine is used;
	 * a later call replaces it.
	 */
	public static void initialize(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Application context cannot be null for ContextUtils.initialize.");
		}
		applicationContext = context.getApplicationContext();
	}

	/**
	 * Returns the stored application context, or null before initialize().
	 */
	public static Context getApplicationContext() {
		return applicationContext;
	}
}

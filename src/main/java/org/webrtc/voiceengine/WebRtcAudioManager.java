/*
 * Keeps one process-wide flag for the native voice engine, with synchronized static accessors so
 * that a value set on one thread is seen by reads on any other thread.
 */
package org.webrtc.voiceengine;

/**
 * Audio settings of the native voice engine that the application decides.
 */
public class WebRtcAudioManager {
	/**
	 * Read by the native voice engine when it opens its audio streams; true keeps it off AAudio.
	 */
	private static boolean blackListDeviceForAAudio = false;

	public static synchronized void setBlackListDeviceForAAudio(boolean enable) {
		blackListDeviceForAAudio = enable;
	}

	public static synchronized boolean isBlackListDeviceForAAudio() {
		return blackListDeviceForAAudio;
	}
}

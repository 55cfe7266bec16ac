/*
 * Java side of a native audio file and tone player. Class initialisation runs initIDs once, the
 * constructor builds the native object, and every playback, routing, tone, loop, gain and duration
 * call is a native method; destroy hands teardown to NativeObject.
 */
package com.jaltatia.clientservices.media;

import android.content.Context;

import com.jaltatia.clientservices.media.gui.NativeObject;

/* package */class AudioFilePlayerImpl extends NativeObject implements AudioFilePlayer
{
	private static final Logger mLog = Logger.getInstance(AudioFilePlayerImpl.class);

	static
	{
		// Runs once when the class is initialised, ahead of any constructor call.
		initIDs();
	}

	AudioFilePlayerImpl(Context context, long lMediaEngine, AudioFilePlayerListener pAudioFilePlayerListener, String toneFilePath)
	{
		// Logs only whether the engine handle is nonzero and whether a listener was given, not
		// their values.
		mLog.logD("AudioFilePlayerImpl", "MediaEngine: {0} AudioFilePlayerListener: {1}", lMediaEngine != 0, pAudioFilePlayerListener != null);
		// Passes the context together with its AssetManager; a null context fails here with a
		// NullPointerException before any native call.
		createNativeObject(context, context.getAssets(), lMediaEngine, pAudioFilePlayerListener, toneFilePath);
	}

	@Override
	public void destroy()
	{
		// Adds no cleanup of its own beyond the superclass.
		super.destroy();
	}

	@Override
	public native boolean startPlaying();

	@Override
	public native boolean stopPlaying();

	@Override
	public native boolean isPlaying();

	private static native void initIDs();

	private native void createNativeObject(Object contextObj, Object asset, long lMediaEngine, AudioFilePlayerListener pAudioFilePlayerListener, String toneFilePath);

	@Override
	public native boolean setUseSpeaker(boolean bUseSpeaker);

	@Override
	public native boolean isUsingSpeaker();

	@Override
	public native boolean setUseStream(boolean bUseStream);

	@Override
	public native boolean isUsingStream();

	@Override
	public native boolean setFile(String strFilePath);

	@Override
	public native String getFile();

	@Override
	public native boolean setTone(AudioTone audioTone);

	@Override
	public native AudioTone getTone();

	@Override
	public native boolean setLoop(boolean bSet);

	@Override
	public native boolean isLoop();

	@Override
	public native boolean setGain(int dBGain);

	@Override
	public native int getGain();

	@Override
	public native boolean setDuration(int nSeconds);

	@Override
	public native int getDuration();
}

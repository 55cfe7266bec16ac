/*
 * Wraps a native audio mixer. The constructor checks the configuration, creates the native object
 * from its mixer mode, merge mode and sample rate, then calls init. A failed init destroys the
 * object and throws, so any constructed instance has passed init before native mix calls.
 */
package com.jaltatia.clientservices.media;

import com.jaltatia.clientservices.media.audio.AudioMergeMode;
import com.jaltatia.clientservices.media.audio.AudioMixer;
import com.jaltatia.clientservices.media.audio.AudioMixerConfig;
import com.jaltatia.clientservices.media.audio.AudioMixerException;
import com.jaltatia.clientservices.media.audio.AudioMixerMode;
import com.jaltatia.clientservices.media.gui.NativeObject;

import java.nio.ByteBuffer;

/* package */class AudioMixerImpl extends NativeObject implements AudioMixer
{
	private static final Logger mLog = Logger.getInstance(AudioMixerImpl.class);

	public AudioMixerImpl(long lMediaEngine, AudioMixerConfig cfg) throws AudioMixerException
	{
		// Checked before the getters below, so a missing config is reported as AudioMixerException
		// rather than NullPointerException.
		if (cfg == null)
			throw new AudioMixerException("cfg is null");

		createNativeObject(lMediaEngine, cfg.getMixerMode(), cfg.getMergeMode(), cfg.getSampleRate());
		// The caller never receives this instance when the constructor throws, so destroy must run
		// here to release what createNativeObject built.
		if (init() == false)
		{
			destroy();
			throw new AudioMixerException("Failed to initialize audio mixer");
		}
	}

	private native void createNativeObject(long lMediaEngine, AudioMixerMode mixerMode, AudioMergeMode mergeMode, int sampleRate);

	private native boolean init();

	@Override
	public native int mix(ByteBuffer buffer, long ssrcOftheMainSpeaker, long buffSize);
}

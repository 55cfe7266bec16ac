/*
 * Holds the audio and video VoIP configuration objects for the media provider, creating a default
 * of each before running its native initializer. Loading this class first loads the native
 * libraries that its native method relies on.
 */
package com.jaltatia.clientservices.provider.media;

import com.jaltatia.clientservices.media.VoIPConfigurationAudio;
import com.jaltatia.clientservices.media.VoIPConfigurationVideo;

public class MediaConfiguration
{
    static
    {
        // These libraries are loaded once, when the class is first initialized, in the order
        // listed. If a library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and
        // the class fails to initialize.
        System.loadLibrary("c++_shared");

        System.loadLibrary("rvVideoCodec");

        System.loadLibrary("avayaclientmedia");

        System.loadLibrary("avayaclientservices");
    }

    public MediaConfiguration()
    {
        mVoIPConfigurationAudio = new VoIPConfigurationAudio();
        mVoIPConfigurationVideo = new VoIPConfigurationVideo();

        initializeWithNativeConfiguration();
    }

    public VoIPConfigurationAudio getVoIPConfigurationAudio()
    {
        return mVoIPConfigurationAudio;
    }

    public void setVoIPConfigurationAudio(VoIPConfigurationAudio voIPConfigurationAudio)
    {
        mVoIPConfigurationAudio = voIPConfigurationAudio;
    }

    public VoIPConfigurationVideo getVoIPConfigurationVideo()
    {
        return mVoIPConfigurationVideo;
    }

    public void setVoIPConfigurationVideo(VoIPConfigurationVideo voIPConfigurationVideo)
    {
        mVoIPConfigurationVideo = voIPConfigurationVideo;
    }

    private VoIPConfigurationAudio mVoIPConfigurationAudio;
    private VoIPConfigurationVideo mVoIPConfigurationVideo;

    private native void initializeWithNativeConfiguration();
}

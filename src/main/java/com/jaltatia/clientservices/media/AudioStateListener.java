/*
 * Callbacks the core uses to report recording and playback. The init calls carry no id, while the
 * start and stop calls carry the stream's audio session id.
 */
package com.jaltatia.clientservices.media;

/**
 * Recording and playback state of the core's audio streams. The core calls these with the audio
 * session id of the stream.
 */
interface AudioStateListener
{
    void onInitRecording();

    void onStartRecording(int audioSessionId);

    void onStopRecording(int audioSessionId);

    void onInitPlayback();

    void onStartPlayback(int audioSessionId);

    void onStopPlayback(int audioSessionId);
}

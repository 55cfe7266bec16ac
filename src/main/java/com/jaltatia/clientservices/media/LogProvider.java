package com.jaltatia.clientservices.media;

/**
 * Receives the log output of MediaServices, from its Java classes and from the core, in place of
 * the Android log.
 *
 * @see MediaServicesInstance#setLogProvider(LogProvider)
 */
public interface LogProvider
{
    /**
     * Called for every message at or above the current log level.
     *
     * @param level   the level of the message.
     * @param tag     the component that wrote it.
     * @param message the message text.
     */
    void onLogMessage(LogLevel level, String tag, String message);
}

/*
 * Formats and routes log messages. Each Logger carries only a tag and filters by the level
 * MediaServicesInstance holds. It formats with MessageFormat and hands the text to write, which
 * sends it either to the one static LogProvider or to android.util.Log. Messages from the core
 * enter through onLogMessage and skip both filtering and formatting. The provider is shared by all
 * instances and guarded by the class lock.
 */
package com.jaltatia.clientservices.media;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Logging for the MediaServices classes. Messages below the log level set with
 * {@link MediaServicesInstance#setLogLevel(LogLevel)} are dropped; the rest go to the
 * {@link LogProvider} if one is set, otherwise to the Android log.
 */
public class Logger
{
    /**
     * Static, so one provider serves every Logger and the core's messages.
     */
    private static LogProvider mLogProvider = null;

    private final String mTag;

    private Logger(String tag)
    {
        mTag = tag;
    }

    /**
     * @param cls the class that logs; its simple name is the tag.
     * @return a Logger for the class.
     */
    public static Logger getInstance(Class<?> cls)
    {
        // Creates a new instance on every call; an instance holds only its tag, so several
        // instances for one class behave the same.
        return new Logger(cls.getSimpleName());
    }

    public static synchronized LogProvider getLogProvider()
    {
        return mLogProvider;
    }

    public static synchronized void setLogProvider(LogProvider logProvider)
    {
        mLogProvider = logProvider;
    }

    /**
     * @return true when messages of the given level are logged at the current log level.
     */
    public static boolean isAtLeastLogLevel(LogLevel level)
    {
        // A lower intValue counts as more important: a message passes when its value does not
        // exceed the value of the current level.
        return level.intValue() <= MediaServicesInstance.getLogLevel().intValue();
    }

    public void logD(String method, String pattern, Object... args)
    {
        log(LogLevel.DEBUG, method, pattern, args);
    }

    public void logI(String method, String pattern, Object... args)
    {
        log(LogLevel.INFO, method, pattern, args);
    }

    public void logW(String method, String pattern, Object... args)
    {
        log(LogLevel.WARN, method, pattern, args);
    }

    public void logE(String method, String pattern, Object... args)
    {
        log(LogLevel.ERROR, method, pattern, args);
    }

    /**
     * Passes a message of the core on; the core has already filtered it by level.
     */
    public void onLogMessage(String message, LogLevel level, String tag)
    {
        write(level, tag, message);
    }

    /**
     * The pattern is a {@link MessageFormat} pattern. A Throwable given as the last argument that
     * the pattern does not use is appended with its stack trace.
     */
    private void log(LogLevel level, String method, String pattern, Object... args)
    {
        if (!isAtLeastLogLevel(level))
        {
            return;
        }
        // With no arguments the pattern is used verbatim, so quotes and braces in it are not
        // interpreted by MessageFormat.
        String message = (args == null || args.length == 0) ? pattern : MessageFormat.format(pattern, args);
        // Example: logE("open", "failed {0}", name, ex) has two arguments and the pattern lacks
        // {1}, so the stack trace of ex is appended. If the pattern used {1}, only the exception's
        // string form would appear.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
            && !pattern.contains("{" + (args.length - 1) + "}"))
        {
            message += "\n" + Log.getStackTraceString((Throwable) args[args.length - 1]);
        }
        write(level, mTag, method + ": " + message);
    }

    private static void write(LogLevel level, String tag, String message)
    {
        // Reads the provider once through the synchronized getter, so a concurrent setLogProvider
        // affects only later messages.
        LogProvider provider = getLogProvider();
        if (provider != null)
        {
            // When a provider is set, it replaces the Android log entirely; nothing is written
            // through Log.
            provider.onLogMessage(level, tag, message);
            return;
        }
        switch (level)
        {
            case ERROR:
                Log.e(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case DEBUG:
                Log.d(tag, message);
                break;
            // Any other LogLevel value is written at verbose level.
            default:
                Log.v(tag, message);
                break;
        }
    }
}

package com.jaltatia.clientservices.client;

import com.jaltatia.clientservices.client.Client.LogLevel;
import com.jaltatia.clientservices.client.Client.LogListener;

/**
 * Android-specific logging. Wraps the {@link android.util.Log} package to provide augmented
 * functionality.
 */
public class Log
{
    /**
     * Static, so one listener and one level apply to every caller in the process.
     */
    private static LogListener mLogListener;
    /**
     * Defaults to ERROR, so lower levels are dropped until setLogLevel is called.
     */
    private static LogLevel mLogLevel = LogLevel.ERROR;    

    public static LogListener getLogListener()
    {
        return mLogListener;
    }

    public static void setLogListener(LogListener listener)
    {
        mLogListener = listener;
    }
    
    public static LogLevel getLogLevel()
    {
        return mLogLevel;
    }

    public static void setLogLevel(LogLevel level)
    {
        mLogLevel = level;
    }

    /** Log at ERROR level. */
    public static void e(String msg)
    {
        writeMessage(LogLevel.ERROR, msg);
    }
    
    /** Log at ERROR level. */
    public static void e(String msg, Throwable throwable)
    {
        writeMessage(LogLevel.ERROR, msg, throwable);
    }

    /** Log at WARNING level. */
    public static void w(String msg)
    {
        writeMessage(LogLevel.WARNING, msg);
    }
    
    /** Log at WARNING level. */
    public static void w(String msg, Throwable throwable)
    {
        writeMessage(LogLevel.WARNING, msg, throwable);
    }

    /** Log at INFO level. */
    public static void i(String msg)
    {
        writeMessage(LogLevel.INFO, msg);
    }
    
    /** Log at INFO level. */
    public static void i(String msg, Throwable throwable)
    {
        writeMessage(LogLevel.INFO, msg, throwable);
    }

    /** Log at DEBUG level. */
    public static void d(String msg)
    {
        writeMessage(LogLevel.DEBUG, msg);
    }
    
    /** Log at DEBUG level. */
    public static void d(String msg, Throwable throwable)
    {
        writeMessage(LogLevel.DEBUG, msg, throwable);
    }

    /** Log at WARNING level with a security related category. */
    public static void secw(String msg)
    {
        // Filtered as a WARNING. The prefix is the only marker of the security category.
        writeMessage(LogLevel.WARNING, "[SECURITY] WARN " + msg);
    }
    
    /** Log at WARNING level with a security related category. */
    public static void secw(String msg, Throwable throwable)
    {
        writeMessage(LogLevel.WARNING, "[SECURITY] WARN " + msg, throwable);
    }

    /** Log at INFO level with a security related category. */
    public static void seci(String msg)
    {
        writeMessage(LogLevel.INFO, "[SECURITY] INFO " + msg);
    }

    /**
     * Log the given message and throwable at the given level.
     */
    public static void writeMessage(final LogLevel logLevel, final String logMessage,
            final Throwable logThrowable)
    {
        // The throwable is appended on a new line through its toString, so its stack trace is not
        // written.
        if (null != logThrowable)
        {
            writeMessage(logLevel, logMessage + "\n" + logThrowable);
        }
        else
        {
            writeMessage(logLevel, logMessage);
        }
    }

    public static void writeMessage(final LogLevel logLevel, final String logMessage)
    {
        // A null tag reaches the listener as null and becomes the default tag when printed to
        // logcat.
        writeMessage(logLevel, null, logMessage);
    }

    public static void writeMessage(final LogLevel logLevel, final String tag, final String logMessage)
    {
		// A message is dropped when its level's intValue exceeds that of the configured level,
		// before either the listener or logcat sees it.
		if (logLevel.intValue() > mLogLevel.intValue())
		{
			return;
		}

		// A listener replaces logcat output entirely. Nothing is printed to logcat while one is
		// set.
		if (mLogListener != null)
		{
			mLogListener.onLogMessage(logLevel, tag, logMessage);
		}
		else
		{
			// INFO is the fallback priority for any level not listed in the switch.
			int priority = android.util.Log.INFO;
			switch (logLevel)
			{
			case ERROR:
				priority = android.util.Log.ERROR;
				break;
			case WARNING:
				priority = android.util.Log.WARN;
				break;
			case INFO:
				priority = android.util.Log.INFO;
				break;
			case DEBUG:
				priority = android.util.Log.DEBUG;
				break;
			}
			android.util.Log.println(priority, tag != null ? tag : "JaltatiaClientServices", logMessage);
		}
	}    
}

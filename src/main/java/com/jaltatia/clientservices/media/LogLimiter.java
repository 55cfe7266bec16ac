/*
 * Throttles log output per string key: addLog sets a minimum gap in milliseconds, and shouldLog
 * returns true for a registered key only when more than that gap has passed since it last returned
 * true. It returns false for keys never added.
 */
package com.jaltatia.clientservices.media;

import java.util.HashMap;

public class LogLimiter
{
    private HashMap<String, LogInfo> m_Entries;

    public LogLimiter()
    {
        m_Entries = new HashMap<String, LogInfo>();
    }

    public void addLog(String key, long interval_ms)
    {
        // Adding the same key again replaces its entry and resets its last time to 0.
        m_Entries.put(key, new LogInfo(interval_ms));
    }

    public boolean shouldLog(String key)
    {
        boolean result = false;

        if(m_Entries.containsKey(key))
        {
            long now = System.currentTimeMillis();
            // The comparison is strict, so with a 1000 ms interval and last at 5000, a call at
            // 6000 returns false and one at 6001 returns true.
            if(now - m_Entries.get(key).last > m_Entries.get(key).interval)
            {
                m_Entries.get(key).last = now;
                result = true;
            }
        }

        return result;
    }

    private class LogInfo
    {
        public long interval;
        public long last;

        public LogInfo(long interval)
        {
            this.interval = interval;
            this.last = 0;
        }
    }
}

/*
 * Reads and writes Android system properties by launching the getprop and setprop binaries as
 * child processes and reading their merged output. Both methods catch every exception, close the
 * reader and destroy the process in finally, so callers get a fallback value instead of an error.
 */
package com.jaltatia.clientservices.media;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Utils
{
    public static String getSystemProperty(String strProperty)
    {
        String strValue = "";
        Process pProcess = null;
        BufferedReader pBufferedReader = null;

        try
        {
            // Stderr is merged into stdout, so whatever the tool prints first, including an error
            // line, is what gets read as the value.
            pProcess = new ProcessBuilder().command("/system/bin/getprop", strProperty).redirectErrorStream(true).start();
            if(pProcess != null)
            {
                pBufferedReader = new BufferedReader(new InputStreamReader(pProcess.getInputStream()));

                strValue = pBufferedReader.readLine();
                // readLine returns null when the process printed nothing, and the empty string
                // keeps the trim at the end from failing.
                if(strValue == null)
                {
                    strValue = "";
                }
            }
        }
        catch(Exception pException)
        {
            strValue = "";
        }
        finally
        {
            if(pBufferedReader != null)
            {
                try
                {
                    pBufferedReader.close();
                }
                catch(IOException pIOExceptionInner)
                {
                }

                pBufferedReader = null;
            }

            if(pProcess != null)
            {
                pProcess.destroy();
                pProcess = null;
            }
        }

        return strValue.trim();
    }

    public static boolean setSystemProperty(String strProperty, String strValue)
    {
        boolean bResult = false;
        Process pProcess = null;
        BufferedReader pBufferedReader = null;

        try
        {
            pProcess = new ProcessBuilder().command("/system/bin/setprop", strProperty, strValue).redirectErrorStream(true).start();
            if(pProcess != null)
            {
                pBufferedReader = new BufferedReader(new InputStreamReader(pProcess.getInputStream()));

                // Reading one line waits until setprop prints something or closes its output;
                // neither the line nor the exit status is checked, so true only means the process
                // started and this read returned.
                pBufferedReader.readLine();
                bResult = true;
            }
        }
        catch(Exception pException)
        {
        }
        finally
        {
            if(pBufferedReader != null)
            {
                try
                {
                    pBufferedReader.close();
                }
                catch(IOException pIOExceptionInner)
                {
                }

                pBufferedReader = null;
            }

            if(pProcess != null)
            {
                pProcess.destroy();
                pProcess = null;
            }
        }

        return bResult;
    }
}

package com.renvabex.webplex;

import org.apache.log4j.Logger;

/**
 * Static wrappers over one log4j logger; trace methods log at debug level. The front ends
 * replace the logger with their own through setLog. Nothing is logged while it is null.
 */
public class WebPlexLog
{
    private static volatile Logger s_log = Logger.getLogger("com.renvabex.webplex");

    public static void traceLog(String strMessage)
    {
        Logger log = s_log;
        if (log != null) log.debug(strMessage);
    }

    public static void traceLog(String strMessage, Throwable except)
    {
        Logger log = s_log;
        if (log != null) log.debug(strMessage, except);
    }

    public static void infoLog(String strMessage)
    {
        Logger log = s_log;
        if (log != null) log.info(strMessage);
    }

    public static void errorLog(String strMessage)
    {
        Logger log = s_log;
        if (log != null) log.error(strMessage);
    }

    public static void errorLog(Throwable except, String strMessage)
    {
        Logger log = s_log;
        if (log != null) log.error(strMessage, except);
    }

    public static void setLog(Logger log)
    {
        s_log = log;
    }

    public static Logger getLog()
    {
        return s_log;
    }
}

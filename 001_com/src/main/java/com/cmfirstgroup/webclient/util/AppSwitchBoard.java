package com.cmfirstgroup.webclient.util;

import GarriLia.ObFunction.ObApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells which application runs a function, so that a call can switch to another application.
 * Function names may be given with or without the "_ObFnc" class suffix. A null or empty call
 * type, language or location matches any value, in a registration as in a lookup.
 */
public class AppSwitchBoard
{
    /** Raised when a lookup matches registrations of different applications. */
    public static class SwitchError extends Exception
    {
        private static final long serialVersionUID = 1L;

        public SwitchError(String message)
        {
            super(message);
        }
    }

    private static class Entry
    {
        String m_function, m_callType, m_language, m_location;
        ObApplication m_app;
    }

    private final List<Entry> m_entries = new ArrayList<Entry>();

    public synchronized void register(String functionName, String callType, String language,
                                      String prgLocation, ObApplication app)
    {
        Entry e = new Entry();
        e.m_function = baseName(functionName);
        e.m_callType = callType;
        e.m_language = language;
        e.m_location = prgLocation;
        e.m_app = app;
        m_entries.add(e);
    }

    /**
     * Returns the application registered for the function, or null when there is none.
     * @throws SwitchError when registrations of two different applications match
     */
    public synchronized ObApplication lookup(String functionName, String callType, String language,
                                             String prgLocation) throws SwitchError
    {
        String name = baseName(functionName);
        ObApplication found = null;
        for (Entry e : m_entries) {
            if (!e.m_function.equals(name) || !matches(e.m_callType, callType)
                    || !matches(e.m_language, language) || !matches(e.m_location, prgLocation))
                continue;
            if (found != null && found != e.m_app)
                throw new SwitchError("Function '" + functionName + "' is registered for both "
                        + found + " and " + e.m_app);
            found = e.m_app;
        }
        return found;
    }

    private static boolean matches(String a, String b)
    {
        return a == null || a.length() == 0 || b == null || b.length() == 0 || a.equals(b);
    }

    private static String baseName(String functionName)
    {
        return functionName.endsWith("_ObFnc")
            ? functionName.substring(0, functionName.length() - "_ObFnc".length()) : functionName;
    }
}

package com.renvabex.webclient.profiler;

import GarriLia.ObFunction.ObCall;

import com.cmfirstgroup.webclient.util.LoggerWriter;
import com.renvabex.webplex.WebPlexLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Times the function calls of a session. The call manager uses it when one is stored in the
 * application's user storage under UsrStg_CallStatistics.
 */
public class CallStatistics
{
    public static final String UsrStg_CallStatistics = "com.renvabex.webclient.profiler.CallStatistics";

    /** One timed call. */
    public static class Call
    {
        private final String m_function, m_callType, m_language, m_location;
        private final long m_start = System.nanoTime();
        private long m_millis = -1;

        Call(String function, String callType, String language, String location)
        {
            m_function = function;
            m_callType = callType;
            m_language = language;
            m_location = location;
        }

        @Override
        public String toString()
        {
            return m_function + " " + m_callType + " " + m_language + " " + m_location + " "
                + (m_millis < 0 ? "unfinished" : m_millis + " ms");
        }
    }

    private final List<Call> m_calls = new ArrayList<Call>();

    /** Records the start of a call; the ObCall itself is not kept. */
    public synchronized Call startCall(ObCall call, String functionName, String callType,
                                       String language, String prgLocation)
    {
        Call c = new Call(functionName, callType, language, prgLocation);
        m_calls.add(c);
        return c;
    }

    /** Records the duration of c; null is ignored. */
    public synchronized void endCall(Call c)
    {
        if (c != null)
            c.m_millis = (System.nanoTime() - c.m_start) / 1000000L;
    }

    public synchronized void reset()
    {
        m_calls.clear();
    }

    /** Writes one line per call: function, type, language, location and duration. */
    public synchronized void write(LoggerWriter w)
    {
        try {
            for (Call c : m_calls)
                w.write(c + "\n");
            w.flush();
        } catch (IOException e) {
            WebPlexLog.errorLog(e, "Cannot write call statistics");
        }
    }
}

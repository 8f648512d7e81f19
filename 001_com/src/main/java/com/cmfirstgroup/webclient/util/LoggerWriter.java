package com.cmfirstgroup.webclient.util;

import java.io.Writer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A Writer that logs each line written to it as one message of a log4j logger. Text after the
 * last line end is logged on flush or close.
 */
public class LoggerWriter extends Writer
{
    private final Logger m_logger;
    private final Level m_level;
    private final StringBuilder m_line = new StringBuilder();

    /** level is a log4j level name such as "INFO"; an unknown name gives INFO. */
    public LoggerWriter(Logger logger, String level)
    {
        m_logger = logger;
        m_level = Level.toLevel(level, Level.INFO);
    }

    @Override
    public synchronized void write(char[] cbuf, int off, int len)
    {
        for (int i = off; i < off + len; i++) {
            char c = cbuf[i];
            if (c == '\n')
                logLine();
            else if (c != '\r')
                m_line.append(c);
        }
    }

    @Override
    public synchronized void flush()
    {
        if (m_line.length() > 0)
            logLine();
    }

    @Override
    public void close()
    {
        flush();
    }

    private void logLine()
    {
        if (m_logger != null)
            m_logger.log(m_level, m_line.toString());
        m_line.setLength(0);
    }
}

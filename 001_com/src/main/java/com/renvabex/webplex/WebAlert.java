package com.renvabex.webplex;

import com.renvabex.webclient.Action;
import com.renvabex.webclient.AlertAction;
import com.renvabex.webclient.IWebFunction;

import java.util.Objects;

/**
 * A message for the user. Kind is "log", "dialog", "enquiry", "status" or "unknown".
 */
public class WebAlert
{
    private String m_message;
    private final String m_kind;

    /** The panel is not kept: an alert shows on whichever page is rendered next. */
    public WebAlert(String message, String kind, WebPanel panel)
    {
        m_message = message;
        m_kind = kind;
    }

    /**
     * Absorbs a following message: a repeat of this message is dropped, and a "log" alert takes any
     * other message on a new line. Returns true when the message was absorbed.
     */
    public boolean combine(String message)
    {
        if (Objects.equals(message, m_message))
            return true;
        if (!"log".equals(m_kind))
            return false;
        m_message = m_message + "\n" + message;
        return true;
    }

    public Action makeAction(IWebFunction fn)
    {
        return new AlertAction(this, fn);
    }

    public String getMessage()
    {
        return m_message;
    }

    public String getKind()
    {
        return m_kind;
    }
}

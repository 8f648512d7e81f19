package com.renvabex.webclient;

/**
 * Something the server side asks of the client page, by type ("SetValue", "Show", "Hide",
 * "Alert", "Enquiry", "RemoveChild", ...), with an optional argument. It stays active until
 * unactivated.
 */
public class Action
{
    private final String m_type;
    private final Object m_arg;
    private boolean m_active = true;

    public Action(String type)
    {
        this(type, null);
    }

    public Action(String type, Object arg)
    {
        m_type = type;
        m_arg = arg;
    }

    public String getType()
    {
        return m_type;
    }

    public Object getArg()
    {
        return m_arg;
    }

    /** Withdraws the action: it is no longer shown. */
    public void unactivate(IWebApp app)
    {
        m_active = false;
    }

    public boolean isActive()
    {
        return m_active;
    }
}

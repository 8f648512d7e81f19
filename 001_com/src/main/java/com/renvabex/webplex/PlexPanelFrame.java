package com.renvabex.webplex;

import com.renvabex.webclient.WebObFunction;

/**
 * A function waiting on its panel: the request goes to the panel, and an event resumes the
 * function.
 */
public class PlexPanelFrame extends PlexFrame
{
    private final WebPanel m_panel;

    public PlexPanelFrame(WebPanel panel)
    {
        super(panel.getWebFunction());
        m_panel = panel;
    }

    public WebPanel getPanel()
    {
        return m_panel;
    }

    /** True when the request fired an event on the panel. */
    public boolean userInput(WebRequest req)
    {
        return m_panel.userInput(req);
    }

    /**
     * Resumes the function with the panel's event. The event stays readable through
     * getPanel().getFiredEvent(); a logical event (one named in the panel's LogicalEvents) is also
     * the panel's current action, numbered from 1 in the order listed. Both are reset afterwards.
     */
    public Object resume()
    {
        int code = 0;
        if (m_panel.hasFiredEvent() && m_panel.getWebPanelData().m_logicalEvents != null) {
            int i = 1;
            for (String evt : m_panel.getWebPanelData().m_logicalEvents) {
                if (evt.equals(m_panel.getFiredEvent())) {
                    code = i;
                    break;
                }
                i++;
            }
        }
        m_panel.setCurrentAction(code);
        try {
            ((WebObFunction) getFunction()).resume(this);
        } finally {
            m_panel.setCurrentAction(0);
            m_panel.clearFiredEvent();
        }
        return null;
    }

    @Override
    public String toString()
    {
        return "<panel " + m_panel.getPanelID() + ">";
    }
}

package com.renvabex.webclient.gui;

import com.renvabex.webplex.WebCtrlData;

/**
 * The GUI side attached to a control's data.
 */
public class WebCtrlGui
{
    protected final WebCtrlData m_data;

    public WebCtrlGui(WebCtrlData data)
    {
        m_data = data;
    }
}

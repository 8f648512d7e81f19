package com.renvabex.webclient.gui;

import com.renvabex.webplex.WebWindowData;

/**
 * The GUI side attached to a panel's window data.
 */
public class WebWindowGui extends WebCtrlGui
{
    public WebWindowGui(WebWindowData data)
    {
        super(data);
    }
}

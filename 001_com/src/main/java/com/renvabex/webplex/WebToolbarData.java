package com.renvabex.webplex;

/**
 * A tool bar holding tool bar buttons.
 */
public class WebToolbarData extends WebCtrlData
{
    public WebToolbarData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
}

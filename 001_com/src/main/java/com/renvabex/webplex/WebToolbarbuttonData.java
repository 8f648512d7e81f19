package com.renvabex.webplex;

/**
 * A tool bar button posting its "Event".
 */
public class WebToolbarbuttonData extends WebCtrlData
{
    public WebToolbarbuttonData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
}

package com.renvabex.webplex;

/**
 * A menu item posting its "Event".
 */
public class WebMenuitemData extends WebCtrlData
{
    public WebMenuitemData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
}

package com.renvabex.webplex;

/**
 * A separator between menu items.
 */
public class WebSeparatorData extends WebCtrlData
{
    public WebSeparatorData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
}

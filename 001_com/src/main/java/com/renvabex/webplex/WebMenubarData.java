package com.renvabex.webplex;

/**
 * A menu bar holding menus.
 */
public class WebMenubarData extends WebCtrlData
{
    public WebMenubarData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
}

package com.renvabex.webplex;

/**
 * A menu holding menu items and separators.
 */
public class WebMenuData extends WebCtrlData
{
    public WebMenuData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
}

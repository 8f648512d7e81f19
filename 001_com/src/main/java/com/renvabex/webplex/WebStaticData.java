/*
 * Adds no behaviour of its own and only passes the id and parent on to WebCtrlData.
 */
package com.renvabex.webplex;

/**
 * A static text.
 */
public class WebStaticData extends WebCtrlData
{
    public WebStaticData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
}

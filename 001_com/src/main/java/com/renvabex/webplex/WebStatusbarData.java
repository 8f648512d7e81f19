package com.renvabex.webplex;

/**
 * A status bar showing its text.
 */
public class WebStatusbarData extends WebCtrlData
{
    public WebStatusbarData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
}

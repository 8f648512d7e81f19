package com.renvabex.webplex;

/**
 * A label showing its text.
 */
public class WebLabelData extends WebCtrlData
{
    public WebLabelData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
}

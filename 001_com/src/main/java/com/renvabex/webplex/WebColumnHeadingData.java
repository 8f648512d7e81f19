package com.renvabex.webplex;

/**
 * A grid column heading showing its text.
 */
public class WebColumnHeadingData extends WebCtrlData
{
    public WebColumnHeadingData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
}

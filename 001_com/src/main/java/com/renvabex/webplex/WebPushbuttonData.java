package com.renvabex.webplex;

/**
 * A button; with an "Event" property it posts that event.
 */
public class WebPushbuttonData extends WebCtrlData
{
    public WebPushbuttonData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
}

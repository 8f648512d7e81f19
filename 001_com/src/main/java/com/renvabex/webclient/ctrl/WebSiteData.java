package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebPanel;

/**
 * A place on a panel that shows the windows of other panels as its children.
 */
public class WebSiteData extends WebCtrlData
{
    public WebSiteData(int ctrlID, WebCtrlData parent)
    {
        super(ctrlID, parent);
    }

    /** Takes the panel's window out of this site. */
    public void unloadChild(WebPanel panel)
    {
        getChildren().remove(panel.getWebPanelData());
    }
}

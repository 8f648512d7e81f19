package com.renvabex.webplex;

/**
 * A numeric entry control with up and down steps.
 */
public class WebSpinEditData extends WebEditData
{
    public WebSpinEditData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
}

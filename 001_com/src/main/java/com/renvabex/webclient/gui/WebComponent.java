package com.renvabex.webclient.gui;

/**
 * A component of a control's GUI side.
 */
public class WebComponent
{
    protected final WebCtrlGui m_ctrlGui;

    protected WebComponent(WebCtrlGui ctrlGui)
    {
        m_ctrlGui = ctrlGui;
    }
}

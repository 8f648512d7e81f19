package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;

/**
 * Inherits the edit exchange logic and GUI control from WebObEditData. Only the registered type
 * "MultilineEdit" and the template differ.
 */
public class WebObMultilineEditData extends WebObEditData
{
    // code to register our class with the main WebPlex server
    static
    {
        WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "MultilineEdit",
            new WebCtrlType() {
                @Override
                public WebCtrlData make(int id, WebCtrlData parent) {
                    return new WebObMultilineEditData(id, parent);
                } } );
    }
    
    /**
     * Creates a new WebMultilineEdit from the parent container.
     *
     * @param id the id to associate this data to
     * @param parent the parent control
     */
    public WebObMultilineEditData (int id, WebCtrlData parent)
    {
        super(id, parent);   
    }
    
    /**
     * Gets the default template for this web control.
     *
     * @return the default template, which is WebMultilineEdit
     */
    @Override
    public String getDefaultTemplate()
    {
        return "WebMultilineEdit";
    }
}

/*
 * Registers this label control under "Label" for its control family and gives it the WebLabel
 * template; everything else comes from WebLabelData. The registration takes effect only once the
 * static initializer has run.
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebLabelData;

public class WebObLabelData extends WebLabelData
{
    // static constructor
    // -- code to register our class with the main WebPlex server
    static
    {
        WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Label",
            new WebCtrlType() {
                @Override
                public WebCtrlData make(int id, WebCtrlData parent) {
                    return new WebObLabelData(id, parent);
                } } );
    }

    public WebObLabelData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
    
    public String getDefaultTemplate()
    {
        return "WebLabel";
    }
}

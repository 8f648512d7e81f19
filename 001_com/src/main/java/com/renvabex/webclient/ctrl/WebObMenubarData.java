/*
 * Registers this menubar control under "Menubar" for its control family and gives it the
 * WebMenubar template; everything else comes from WebMenubarData. The registration takes effect
 * only once the static initializer has run.
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebMenubarData;

public class WebObMenubarData extends WebMenubarData
{
    // static constructor
    // -- code to register our class with the main WebPlex server
    static
    {
        WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Menubar",
            new WebCtrlType() {
                @Override
                public WebCtrlData make(int id, WebCtrlData parent) {
                    return new WebObMenubarData(id, parent);
                } } );
    }

    public WebObMenubarData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
    
    public String getDefaultTemplate()
    {
        return "WebMenubar";
    }
}

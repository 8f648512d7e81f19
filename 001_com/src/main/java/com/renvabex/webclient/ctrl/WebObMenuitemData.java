/*
 * Registers this menu item control under "Menuitem" for its control family and gives it the
 * WebMenuitem template; everything else comes from WebMenuitemData. The registration takes effect
 * only once the static initializer has run.
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebMenuitemData;

public class WebObMenuitemData extends WebMenuitemData
{
    // static constructor
    // -- code to register our class with the main WebPlex server
    static
    {
        WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Menuitem",
            new WebCtrlType() {
                @Override
                public WebCtrlData make(int id, WebCtrlData parent) {
                    return new WebObMenuitemData(id, parent);
                } } );
    }

    public WebObMenuitemData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
    
    public String getDefaultTemplate()
    {
        return "WebMenuitem";
    }
}

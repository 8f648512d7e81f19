/*
 * Registers this menu control under "Menu" for its control family and gives it the WebMenu
 * template; everything else comes from WebMenuData. The registration takes effect only once the
 * static initializer has run.
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebMenuData;

public class WebObMenuData extends WebMenuData
{
    // static constructor
    // -- code to register our class with the main WebPlex server
    static
    {
        WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Menu",
            new WebCtrlType() {
                @Override
                public WebCtrlData make(int id, WebCtrlData parent) {
                    return new WebObMenuData(id, parent);
                } } );
    }

    public WebObMenuData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
    
    public String getDefaultTemplate()
    {
        return "WebMenu";
    }
}

/*
 * Registers this push button control under "Pushbutton" for its control family and gives it the
 * WebPushbutton template; everything else comes from WebPushbuttonData. The registration takes
 * effect only once the static initializer has run.
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebPushbuttonData;

public class WebObPushbuttonData extends WebPushbuttonData
{
    // static constructor
    // -- code to register our class with the main WebPlex server
    static
    {
        WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Pushbutton",
            new WebCtrlType() {
                @Override
                public WebCtrlData make(int id, WebCtrlData parent) {
                    return new WebObPushbuttonData(id, parent);
                } } );
    }

    public WebObPushbuttonData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
    
    public String getDefaultTemplate()
    {
        return "WebPushbutton";
    }
}

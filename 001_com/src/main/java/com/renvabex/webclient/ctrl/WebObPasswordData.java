/*
 * Registers a "Password" control that inherits all of WebObEditData's field exchange logic and GUI
 * controller. Only the WebPassword template differs, and the registration takes effect once the
 * static initializer has run.
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;

public class WebObPasswordData extends WebObEditData
{
    // code to register our class with the main WebPlex server
    static
    {
        WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Password",
            new WebCtrlType() {
                @Override
                public WebCtrlData make(int id, WebCtrlData parent) {
                    return new WebObPasswordData(id, parent);
                } } );
    }

    public WebObPasswordData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
    
    @Override
    public String getDefaultTemplate()
    {
        return "WebPassword";
    }
}

/*
 * Registers this separator control under "Separator" for its control family and gives it the
 * WebSeparator template; everything else comes from WebSeparatorData. The registration takes
 * effect only once the static initializer has run.
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebSeparatorData;

public class WebObSeparatorData extends WebSeparatorData
{
    // static constructor
    // -- code to register our class with the main WebPlex server
    static
    {
        WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Separator",
            new WebCtrlType() {
                @Override
                public WebCtrlData make(int id, WebCtrlData parent) {
                    return new WebObSeparatorData(id, parent);
                } } );
    }

    public WebObSeparatorData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }
    
    public String getDefaultTemplate()
    {
        return "WebSeparator";
    }
}

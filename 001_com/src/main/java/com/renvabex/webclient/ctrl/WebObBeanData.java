/*
 * Registers a bean control type named "Bean" under the WebObCtrlData.OBCTRL key, once, when the
 * class is initialized. Its factory builds a WebObBeanData from a control ID and a parent, and the
 * class adds no behavior of its own to WebBeanData.
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;

public class WebObBeanData extends WebBeanData
{
    static
    {
        WebCtrlData.registerControlType(WebObCtrlData.OBCTRL,
                                         "Bean",
                                         new WebCtrlType() {
                                             public WebCtrlData make( int ctrlID, WebCtrlData parent )
                                             {
                                                 return new WebObBeanData(ctrlID, parent );
                                             }
                                         }
        );
    }
    
    public WebObBeanData( int ctrlID, WebCtrlData parent )
    {
        super(ctrlID, parent);
    }
}

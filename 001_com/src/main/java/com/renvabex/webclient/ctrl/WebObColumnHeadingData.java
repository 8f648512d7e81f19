/*
 * Column heading control data, registered as type "ColumnHeading" under WebObCtrlData.OBCTRL when
 * the class is initialized. The factory passes the control ID and the parent straight to the
 * constructor.
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebColumnHeadingData;
import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;

public class WebObColumnHeadingData extends WebColumnHeadingData
{
    static
    {
        WebCtrlData.registerControlType(WebObCtrlData.OBCTRL,
                                         "ColumnHeading",
                                         new WebCtrlType() {
                                             public WebCtrlData make( int ctrlID, WebCtrlData parent )
                                             {
                                                 return new WebObColumnHeadingData(ctrlID, parent );
                                             }
                                         }
        );
    }
    
    public WebObColumnHeadingData( int ctrlID, WebCtrlData parent )
    {
        super(ctrlID, parent);
    }
    
    
    /**
     * This is the only override, so every heading instance reports the same template name.
     */
    public String getDefaultTemplate()
    {
        return ("WebColumnHeading");
    }
    
}

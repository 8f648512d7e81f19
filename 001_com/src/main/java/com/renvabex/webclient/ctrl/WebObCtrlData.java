/*
 * Base control data for the ObCtrl family. OBCTRL is the key that the control types in this
 * package register under, and each instance gets a WebCtrlGui when it is built.
 */
package com.renvabex.webclient.ctrl;

import GarriLia.ObRTTypes.ObField;

import com.renvabex.webclient.gui.WebCtrlGui;
import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebPlexLog;

public class WebObCtrlData extends WebCtrlData
{
    public static final String OBCTRL = "com.renvabex.webclient#ObCtrl";

    private WebCtrlGui m_guiCtrl;

    public WebObCtrlData( int ctrlID, WebCtrlData parent )
    {
        super(ctrlID, parent);
        setGuiCtrl(new WebCtrlGui(this));
        return;
    }

    public boolean exchangeData(byte mode, ObField fld)
    {
    	WebPlexLog.traceLog( "DEBUG WebCtrlData: exchangeData(" + mode + "," + fld + ")" );

    	// Only mode 14 does anything, moving focus to the control. Every other mode is ignored,
    	// and the method always returns true.
    	switch (mode)
        {
			case 14:
			{
				setFocus();
				break;
			}

	   	    //All undefined modes are ignored.
            default:
            {
            break;
            }
        }

        return true;
    }

    
    public WebCtrlGui getGuiCtrl()
    {
        return m_guiCtrl;
    }

    public void setGuiCtrl(WebCtrlGui guiCtrl)
    {
        m_guiCtrl = guiCtrl;
    }

	/**
	 * Only writes a trace line; the flag is not stored.
	 */
	public static void setMenuitem_response(boolean b)
	{
		WebPlexLog.traceLog( "DEBUG WebCtrlData: setMenuitem_response(" + b + ")" );
	}
}

/*
 * Checkbox control data that keeps its value in step with a grid cell when its parent is a
 * WebGridData, and otherwise fires a SetValueAction when a new value arrives. Class initialization
 * registers the "Checkbox" type under WebObCtrlData.OBCTRL, and each instance gets its own
 * WebCtrlGui when it is built. WebObEditData.exchangeData does the field transfer itself.
 */
package com.renvabex.webclient.ctrl;

import GarriLia.ObRTTypes.ObField;

import com.renvabex.webclient.SetValueAction;
import com.renvabex.webclient.gui.WebCtrlGui;
import com.renvabex.webplex.WebCheckboxData;
import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebGridData;

public class WebObCheckboxData extends WebCheckboxData
{
    private WebCtrlGui m_guiCtrl;

    static
    {
        WebCtrlData.registerControlType(WebObCtrlData.OBCTRL,
                                         "Checkbox",
                                         new WebCtrlType() {
                                             public WebCtrlData make( int ctrlID, WebCtrlData parent )
                                             {
                                                 return new WebObCheckboxData(ctrlID, parent );
                                             }
                                         }
        );
    }
    
    public WebObCheckboxData( int ctrlID, WebCtrlData parent )
    {
        super(ctrlID, parent);
        setGuiCtrl(new WebCtrlGui(this));
        return;
    }
    
    
    public String getDefaultTemplate()
    {
        return ("WebCheckbox");
    }

    public WebCtrlGui getGuiCtrl()
    {
        return m_guiCtrl;
    }

    public void setGuiCtrl(WebCtrlGui guiCtrl)
    {
        m_guiCtrl = guiCtrl;
    }

    public boolean exchangeData(byte mode, ObField fld)
    {
        // In mode 1 a grid parent first refreshes this control from its cell, so the shared
        // exchange that follows sees the cell's value.
        if (mode == 1)
        {
            WebCtrlData par = getParent();
            if (par instanceof WebGridData)
            ((WebGridData) par).readCell(this);
        }
        boolean rc = WebObEditData.exchangeData(this, mode, fld);

        if (mode == 2) 
        {
            // Gives the change test below a non-null old value.
            if (m_value == null) m_value = "";
            WebCtrlData par = getParent();
            // The field's text after the exchange is passed to writeCell twice, together with the
            // current BackgroundColor and Mode state.
            String newVal = fld.toString();
            if (par instanceof WebGridData)
                ((WebGridData) par).writeCell(
                this,
                newVal,
                this.getStateProperty("BackgroundColor"),
                this.getStateProperty("Mode"),
                newVal);
            else // if not in a subfile simulate a change event to code higher level
            {
                String oldVal = m_value;
                m_value = newVal;

                // Fires only for a visible checkbox whose value changed. Going from "N" to "Y"
                // fires once, and a second "Y" fires nothing.
                if (getVisible() && (oldVal == null || !oldVal.equals(newVal)))
                    this.processAction(new SetValueAction());
            }
        }

        return rc;
    }
    
}

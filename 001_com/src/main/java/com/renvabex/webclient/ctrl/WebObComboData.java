/*
 * Combo box control data that builds its option list from field values and remembers display texts
 * that differ from the stored value. exchangeData sends modes 5, 3 and 8 to list operations. It
 * sends every other mode, and any mode that equals a grid parent's access mode, to
 * WebObEditData.exchangeData. The class registers as "Combo" under WebObCtrlData.OBCTRL when it is
 * initialized.
 */
package com.renvabex.webclient.ctrl;

import GarriLia.ObRTTypes.ObField;

import com.renvabex.webclient.gui.WebCtrlGui;
import com.renvabex.webplex.WebComboData;
import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebGridData;
import com.renvabex.webplex.WebPlexLog;

import java.util.HashMap;

public class WebObComboData extends WebComboData
{
    private WebCtrlGui m_guiCtrl;

    static
    {
        WebCtrlData.registerControlType(WebObCtrlData.OBCTRL,
                                         "Combo",
                                         new WebCtrlType() {
                                             public WebCtrlData make( int ctrlID, WebCtrlData parent )
                                             {
                                                 return new WebObComboData(ctrlID, parent );
                                             }
                                         }
        );
    }

    public WebObComboData( int ctrlID, WebCtrlData parent )
    {
        super(ctrlID, parent);
        setGuiCtrl(new WebCtrlGui(this));
        return;
    }

    public String getDefaultTemplate()
    {
        return ("WebCombo");
    }



    public WebCtrlGui getGuiCtrl()
    {
        return m_guiCtrl;
    }

    public void setGuiCtrl(WebCtrlGui guiCtrl)
    {
        m_guiCtrl = guiCtrl;
    }

    // Display texts keyed by field value, kept for values whose display
    // text differs from the value itself.
    private HashMap<String, String> m_displayValues = new HashMap<>();

    /**
     * Both arguments are cast, so callers must pass a String display value and an ObField. Each
     * call appends one option and triggers "Combo.Add". Example: ("Yes", field "Y") stores Y to
     * Yes, while ("A", field "A") stores nothing.
     */
    public void addValuePair( Object uiDispVal, Object fldValue )
    {
        WebPlexLog.traceLog( "DEBUG WebComboData: addValuePair(" + uiDispVal + "," + fldValue + ")" );
        String sVal = ((ObField)fldValue).toString();
        if(!sVal.equals((String)uiDispVal))
        {
            m_displayValues.put(sVal, (String)uiDispVal);
        }
        ComboOption cmbOption = new ComboOption((String)uiDispVal, sVal );
        m_options.add(cmbOption);
        processAction("Combo.Add");
    }

    public boolean exchangeData(byte mode, ObField fld)
    {
        // When a grid parent's access mode equals the requested mode, the list modes below are
        // skipped.
        if (getParent() instanceof WebGridData && ((WebGridData)getParent()).getAccessMode() == mode)
            {
            return WebObEditData.exchangeData(this, mode, fld);
            }

        if (mode == 5)
        {
            String fldVal = fld.toString();

            // Reuses the display text remembered for this value, otherwise shows the value itself.
            // The map is private, so clearValues in mode 3 leaves it intact and the texts come
            // back when values are added again.
            if(m_displayValues.containsKey(fldVal))
                addValuePair(m_displayValues.get(fldVal), fld);
            else
                addValuePair(fld.toString(), fld);

            return true;
        }
        else if (mode == 3)
        {
            clearValues();
            return true;
        }
        else if (mode == 8)
        {
            removeValues(fld.toString());
            return true;
        }
        else
        {
            return WebObEditData.exchangeData(this, mode, fld);
        }
    }

}

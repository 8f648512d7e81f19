package com.renvabex.webclient.ctrl;

import GarriLia.ObRTTypes.ObField;

import com.renvabex.webclient.SetValueAction;
import com.renvabex.webclient.gui.WebCtrlGui;
import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebRadiobuttonData;

/**
 * Radio button control that uses the shared edit exchange logic and then keeps its own m_value in
 * step.
 */
public class WebObRadiobuttonData extends WebRadiobuttonData
{
    // code to register our class with the main WebPlex server
    static
    {
        WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Radiobutton",
            new WebCtrlType() {
                @Override
                public WebCtrlData make(int id, WebCtrlData parent) {
                    return new WebObRadiobuttonData(id, parent);
                } } );
    }

    public WebObRadiobuttonData(int id, WebCtrlData parent)
    {
        super(id, parent);
        setGuiCtrl(new WebCtrlGui(this));
    }
    
    /**
     * The current implementation of the GUI-related tasks for the object.
     */
    private WebCtrlGui m_guiCtrl;
    /**
     * Retrieves the GUI control for this object.
     *
     * @return the GUI control for this object.
     */
    public WebCtrlGui getGuiCtrl()
    {
        return m_guiCtrl;
    }
    public void setGuiCtrl(WebCtrlGui ctrl)
    {
        m_guiCtrl = ctrl;
    }
    
    public boolean exchangeData(byte op, ObField f)
    {
        boolean success;
        String newValue;
        String currentValue;
        
        // input only applies to the selected button
        if (op == 1 && !getValue().equals(this.m_buttonvalue))
        {
            return false;
        }
        
        // The shared exchange runs first. On a write it may already have set the value and sent an
        // action.
        success = WebObEditData.exchangeData(this, op, f);
        // Plain field text, without the ISO date formatting applied by the shared code.
        newValue = f.toString();
        if (op == 2)
        {
            currentValue = m_value;
            // On the first write m_value is null, so it becomes "" and no action is sent. Later
            // writes store the field text and send an action only when visible.
            if (currentValue == null)
            {
                m_value = "";
            }
            else
            {
                m_value = newValue;
                if (getVisible())
                    processAction(new SetValueAction());
            }
        }
        return success;
    }
    
    public String getDefaultTemplate()
    {
        return "WebRadiobutton";
    }
}

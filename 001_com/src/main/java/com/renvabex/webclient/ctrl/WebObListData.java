package com.renvabex.webclient.ctrl;

import GarriLia.ObRTTypes.ObField;

import com.renvabex.webclient.gui.WebCtrlGui;
import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebGridData;
import com.renvabex.webplex.WebListData;
import com.renvabex.webplex.WebPlexLog;

/**
 * List control that keeps its current selection as a string array and walks it with an index.
 */
public class WebObListData extends WebListData
{
    // code to register our class with the main WebPlex server
    static
    {
        WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "List",
            new WebCtrlType() {
                @Override
                public WebCtrlData make(int id, WebCtrlData parent) {
                    return new WebObListData(id, parent);
                } } );
    }
    
    /**
     * Creates a new List from the data and parent container.
     *
     * @param id the id to associate this data to
     * @param parent the parent control
     */
    public WebObListData (int id, WebCtrlData parent)
    {
        super(id, parent);
        setGuiCtrl(new WebCtrlGui(this));
    }
    
    /**
     * Gets the default template for this web control.
     *
     * @return the default template, which is WebList
     */
    public String getDefaultTemplate()
    {
        return "WebList";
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
    
    /**
     * Adds a valuePair to the list itself directly.
     *
     * @param name the name to assign
     * @param value the value to assign
     */
    @Override
    public void addValuePair(Object name, Object value)
    {
        WebPlexLog.traceLog("DEBUG WebListData: addValuePair(" + name + "," + value + ")");
        // name must be a String and value an ObField, or the casts throw. The option is stored
        // before the client is told.
        ListOption option = new ListOption((String)name, ((ObField)value).toString());
        m_options.add(option);

        // Let the client know about this functionality
        processAction("List.Add", option);
    }
    
    /**
     * Handles different exchange operations depending on the op type.
     *
     * @param op the operation type
     * @param f the field type
     * @return true if successful, false otherwise
     */
    public boolean exchangeData(byte op, ObField f)
    {
        // use grid for op if in grid and its access mode equals the op
        if ((getParent() instanceof WebGridData) && (((WebGridData)getParent()).getAccessMode() == op))
        {
            // When the grid's access mode equals the op, the list's own handling of ops 5, 3, 8
            // and 1 is bypassed.
            return WebObEditData.exchangeData(this, op, f);
        }
        
        // take care of our special ops
        if (op == 5)
        {
            // Insert uses the field text as both the option name and the value.
            addValuePair(f.toString(), f);
            return true;
        }
        else if (op == 3)
        {
            clearValues();
            return true;
        }
        else if (op == 8)
        {
            removeValues(f.toString());
            return true;
        }
        else if (op == 1)
        {
            // no selected values, set the field to an empty string
            if (m_values == null || m_values.length == 0) {
                // With no selection set, or an empty one, a read yields an empty string.
                f.fromString("");
                return true;
            }
            // The index wraps to 0 when it is past the end. For example, index 2 is reset after
            // the selection shrinks to one value.
            if (m_index > m_values.length-1) {
                m_index = 0;
            }
            f.fromString(m_values[m_index]);
            return true;
        }

        // otherwise, call edit data, let it figure it
        return WebObEditData.exchangeData(this, op, f);
    }
    
    private String[] m_values;
    /**
     * Sets the selected values for this list.
     * 
     * @param values the current selection
     */
    public void setMultipleValues (String[] values)
    {
        // The array is stored as given and replaces the whole selection.
        m_values = values;
    }
    
    private int m_index;
    /**
     * Moves to the first selected value.
     * 
     * @return true if there is a selected value
     */
    public boolean getFirstSelected()
    {
        m_index = 0;
        // setMultipleValues must first have been given a non-null array.
        if (m_values.length > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Moves to the next selected value.
     *
     * @return true if there is a next selected value
     */
    public boolean getNextSelected()
    {
        // With a single value this returns false at once.
        if (m_index < (m_values.length-1)) {
            ++m_index;
            return true;
        } else {
            return false;
        }
    }
    
    public String[] getValues()
    {
        return m_values;
    }
    
}

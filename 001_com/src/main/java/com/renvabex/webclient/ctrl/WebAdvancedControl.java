/*
 * Wraps one WebBeanData so server code can show or hide a control and find the wrapper again from
 * the bean. The constructors store the wrapper on the bean under the variable "webControl", and
 * both getControl methods read it back from there. So getControl finds a wrapper for a bean only
 * after a constructor has run for that bean.
 */
package com.renvabex.webclient.ctrl;

import GarriLia.ObFunction.ObFunction;
import GarriLia.ObPanel.ObCtrlData.ObUserAPI;
import GarriLia.ObRTTypes.ObCharFld;

import com.renvabex.webclient.Action;

/**
 * The WebAdvancedControl is a Ob addition to the GUI framework
 * which allows more complex functionality for server side flipping between controls.
 */
public class WebAdvancedControl
{
    private WebBeanData bean;
    /**
     * Starts true, so the first setVisible(true) sends no action. It follows only the changes made
     * through this wrapper.
     */
    private boolean visible;
    
    /**
     * Looks up the control by function, panel name and control name, and casts its data to
     * WebBeanData.
     */
    protected static WebBeanData getBeanByName(ObFunction function, ObCharFld panelNm, String ctrlName)
    {
        return (WebBeanData)ObUserAPI.getControlByName(function, panelNm, ctrlName).getData();
    }
    
    protected WebAdvancedControl(WebBeanData bean)
    {
        this.bean = bean;
        this.visible = true;
        bean.setVar("webControl", this);
    }
    
    protected WebAdvancedControl(ObFunction function, ObCharFld panelNm, String ctrlName)
    {
        this(getBeanByName(function, panelNm, ctrlName));
    }
    
    public static WebAdvancedControl getControl(WebBeanData bean)
    {
        return (WebAdvancedControl)bean.getVar("webControl");
    }
    
    public static WebAdvancedControl getControl(ObFunction function, ObCharFld panelNm, String ctrlName)
    {
        return getControl(getBeanByName(function, panelNm, ctrlName));
    }
    
    public void setVisible(boolean visible)
    {
        // An action is sent only when the requested state differs from the tracked one. Calling
        // setVisible(false) twice sends one Hide.
        if(visible && visible != this.visible)
        {
            this.bean.processAction(new Action("Show"));
            this.visible = true;
        }
        else if(!visible && visible != this.visible)
        {
            this.bean.processAction(new Action("Hide"));
            this.visible = false;
        }
    }
    
    public WebBeanData getBean()
    {
        return bean;
    }
    
}

package com.renvabex.webclient;

import GarriLia.ObFunction.ObApplication;
import GarriLia.ObFunction.ObFunction;
import GarriLia.ObPanel.ObPanelUtils.ObPanelResource;
import GarriLia.ObRTTypes.ObField;

import com.renvabex.webclient.ctrl.WebObWindowData;
import com.renvabex.webplex.PlexFrame;
import com.renvabex.webplex.WebApplicationResourceSet;
import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebPanel;
import com.renvabex.webplex.WebUnwindThrow;
import com.renvabex.webplex.WebWindowData;

import java.io.IOException;
import java.util.Locale;

/**
 * This panel object provides an abstraction for a
 * <code>ObFunction</code>, encapsulating all of the behavior that is
 * expected of an application panel within Plex.
 */
public class WebObPanel extends WebPanel
{
    WebClientApp m_translateapp;
    /**
     * Constructor for panel to extract and apply a set of panelresource
     * information to this panel object.
     *
     * @param function The function that contains the panel
     * @param panelResName The name of the panel resource
     * @param id The panel identifier
     * @param title The panel title
     * @throws WebWindowData.AbortedConstruction
     */
    public WebObPanel(ObFunction function, String panelResName, int id, 
        String title) throws WebWindowData.AbortedConstruction
    {
        // The function must be a WebObFunction, or the cast throws ClassCastException before the
        // panel is built.
        super((WebObFunction) function,
              panelResName,
              id,
              title,
              WebObWindowData.class);
        return;
    }
    
    /**
     * Binds a control on a panel to a variable on the function. The
     * variable is bound to the control; when the control is exchanged,
     * the contents will be placed into (or gotten from) the assigned
     * persistent variable declared on the functiondef.
     *
     * @param ctrlid The ID of the control.
     * @param fld Persistent variable to bind control to.
     *
     * @return The server line control bean object.
     */
    public WebCtrlData bindControl(int ctrlid, ObField fld)
    {
        // A missing control ID means the panel resource does not match the generated code, so this
        // fails fast instead of returning null.
        WebCtrlData bean = m_panelData.getControlByID(ctrlid);
        if (bean == null)
        {
            throw new RuntimeException("The control with ID=" + ctrlid +
                                       " does not exist. The panelresource file is out-of-date or incorrect." );
        }
        // Every bound control is passed through here, not only buttons.
        m_panelData.registerButtonGroup(bean);

        return bean;
    }
    
    public void eventsHandler (PlexFrame frame) throws WebUnwindThrow
    {
    }
    
    protected IWebApp getApp()
    {
    	// May be null when no application is running, as in design mode.
    	return (IWebApp) ObApplication.findApp();
    }

    public final WebObWindowData getPanelData()
    {
        return (WebObWindowData) getWebPanelData();
    }

    public void setPanelData(WebObWindowData pnlData)
    {
        setWebPanelData(pnlData);
        return;
    }
    
    public ObFunction getFunction()
    {
        return (ObFunction) super.getWebFunction();
    }

    /**
     * Returns true if the property is a translatable property.
     * 
     * If no application is running (for example in design mode), a
     * WebClientApp is created and kept to answer the question.
     * 
     * @param p_property the property name
     * @return true if the property is translatable
     */
    public boolean isTranslatableProperty(String p_property)
    {
    	if (getApp() != null)
    	{
    		return getApp().isTranslatableProperty(p_property);
    	}
    	else
    	{
    		// The fallback application is created once and reused by later calls on this panel.
    		if (m_translateapp == null)
    		{
    			m_translateapp = new WebClientApp(null);
    		}
    		// This runs before every query, not only after the fallback application is created.
    		m_translateapp.unactivate();        		
    		return m_translateapp.isTranslatableProperty(p_property);
    	}
    }

    /**
     * Loads the default panelresource object onto the panelResource member
     * of the ObPanel.
     */
	protected void loadDefaultPanelResource(Locale loc) 
    {
        try
        {
        	// This always reads the "panelresource" file for this panel's name and package in the
        	// given locale.
        	m_pnlres = new ObPanelResource(WebApplicationResourceSet.loadResourceFile(loc, m_name, getPkgName(), "panelresource", false));
        }
        catch (IOException ioe)
        {
            // The IOException is wrapped unchecked because this method declares no checked
            // exceptions.
            throw new RuntimeException(ioe);
    	}
	}		

} // public class WebObPanel

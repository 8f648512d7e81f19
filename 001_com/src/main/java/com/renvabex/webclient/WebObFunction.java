/*
 * Base for web client functions built on ObFunction. It keeps the function's package path, a
 * manual-render flag and a cached localisation property set that it loads through the web
 * application. getLocalisationPropertyX loads the set with the root locale when there is no web
 * app or localization is off, and with the app's locale otherwise; it reloads when that locale
 * changes and records the function's panel as the app's last message panel. close detaches an MDI
 * child panel from its container before closing the panel's children and removing the function
 * from the call manager. Subclasses supply resume.
 */
package com.renvabex.webclient;

import GarriLia.ObFunction.ObApplication;
import GarriLia.ObFunction.ObCallMgr;
import GarriLia.ObFunction.ObFunction;
import GarriLia.ObPanel.ObPanelUtils.ObPanelResource;

import com.renvabex.webplex.WebApplicationResourceSet;
import com.renvabex.webplex.WebFrame;
import com.renvabex.webplex.WebPanel;
import com.renvabex.webplex.WebPlexLog;
import com.renvabex.webplex.WebWindowData;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;

public abstract class WebObFunction extends ObFunction implements IWebFunction
{
	public abstract void resume(WebFrame webframe);
	
	public void close()
	{
	    WebPanel panel  = (WebPanel) getPanel();
	    
	    if (panel != null)
	    {
	        // For an MDI child, the panel's window data is taken out of the container's children
	        // and the owner's MDI list. The container is then sent a RemoveChild action carrying
	        // the child's name ID.
	        if (panel.getWindowType().equals("MDIChild"))
	        {
	            WebWindowData data = panel.getWebPanelData();
	            WebWindowData container = data.getParent();
	            container.getChildren().remove(data);
	            container.getOwner().removeMDIChild(panel);
	            container.processAction(new Action("RemoveChild", data.getNameID()));
	        }	        
	        panel.closeChildren();
	    }	    
	    // The function leaves the application's call manager even when it has no panel.
	    getApp().m_callMgr.removeChild(this);
	}
    
    public WebObFunction(ObCallMgr obcallmgr)
    {
        // Delegates to the no-argument constructor; the given call manager is not stored.
        this();
    }
    
    public WebObFunction() {
        setHasManualRendered(false);
        // Turns the runtime class name into a package path, for example "a.b.Panel" becomes "a/b",
        // which is later used to build resource keys.
        String pkgName = getClass().getName().replace('.','/');
        pkgName = pkgName.substring(0,pkgName.lastIndexOf('/'));
        m_pkgname = pkgName;
    }

    public void initForGeneration() {
        // The call manager's anonymous application returns null from getOptionsURL, so no options
        // file is searched for.
        setCallMgr(new ObCallMgr(new ObApplication() {
            @Override
            public URL getOptionsURL() {
                return null;
            }
        }));
    }
    
    public String getPkgName() {
        return m_pkgname;
    }
    
    public boolean getHasManualRendered() {
        return m_manualrendered;
    }
    public void setHasManualRendered(boolean hasManualRendered) {
        // Only true is passed on to the web app; setting false clears just this function's flag.
        m_manualrendered = hasManualRendered;
        if (m_manualrendered && getWebApp() != null) {
            getWebApp().setHasManualRendered(true);            
        }
    }
    
    // load the resources for this application
    private synchronized void initLocalisationResources() {
       // Fails when the function has no short implementation name. Otherwise it only reads and
       // traces the resources path; it assigns no fields.
       if (getShortImplName().length() == 0) {
       	throw new RuntimeException("The Web Client was not enabled for this function");
       }
       String respathkey =  "Environment." + ObApplication.getEnvironment() + ".Resources";
       WebPlexLog.traceLog("DEBUG WebFunction: initLocalisationResources respathkey=" + respathkey);
       
       String respath = ObApplication.getRunOptionValue(respathkey);
       WebPlexLog.traceLog("DEBUG WebFunction: initLocalisationResources app=" + ObApplication.findApp());
       WebPlexLog.traceLog("DEBUG WebFunction: initLocalisationResources runoptions=" + ObApplication.getRunOptions());
       WebPlexLog.traceLog("DEBUG WebFunction: initLocalisationResources respath=" + respath);
    }
    public final String getLocalisationPropertyX( String s )
    {
    	WebPlexLog.traceLog("DEBUG WebFunction: getLocalisationPropertyX('" + s + "')");
    	if( getLocalisationResource() == null ) initLocalisationResources();
    	// Starts as the empty string, so a lookup that throws returns "" after the message is
    	// printed, while a missing key gives null from getProperty.
    	String v = "";
    	try {
    		v = getLocalisationResource().getProperty(s);
    	} catch (Exception dummy) {
    		Object[] obj = new Object[] { s, getShortImplName() + ".resource" };
    		System.out.println(MessageFormat.format(
    				ObApplication.getString("ResourceKeyNotFound"), obj));    
    	}
    	if (getApp() instanceof WebClientApp)
    	    ((WebClientApp) getApp()).setLastMessagePanel(getWebPanel());
        return v; 
    }
    
    @Override
    public boolean exit() {
        // Lets the handler clear its references and always allows the exit.
        if( m_handler != null ) {
            m_handler.clearReferences();
        }
        return true;
    }
    
    public IWebApp getWebApp() {
        ObApplication app = ObApplication.findApp();
        if (app != null && app instanceof IWebApp)
            return (IWebApp) app;
        else
            return null;
    }
    
    public WebPanel getWebPanel() {
        return (WebPanel) getPanel();
    }

    private static Locale s_Locale_ROOT = new Locale("","","");            
    private ObPanelResource m_localisationResource;
    private Locale m_locale;
    private String m_pkgname;
    private boolean m_manualrendered;
    
    private ObPanelResource getLocalisationResource(Locale l) {
        // Reloads when nothing is cached yet or the locale has changed since the last load; the
        // app's own cache may still spare a file read.
        if (m_localisationResource == null
        		|| m_locale==null
        		|| !m_locale.equals(l)) 
        {
            m_localisationResource = (ObPanelResource) 
                getWebApp().getResourceFile(l,
                        getShortImplName(), m_pkgname, "resource");
            m_locale = l;
        }
        return m_localisationResource;
    }
    
    private ObPanelResource getLocalisationResource() {
        // Without a web app, the root-locale file is loaded once, with localization off, and kept
        // for all later calls.
        if (getWebApp() == null) { // no web application
                            // - just return root locale with no translations
            if (m_localisationResource == null) {
                try {
                    m_localisationResource = new ObPanelResource(
                            WebApplicationResourceSet.
                                loadResourceFile(
                                    s_Locale_ROOT, 
                                    getShortImplName(), 
                                    getPkgName(), 
                                    "resource",
                                    false));
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
            return m_localisationResource;
        } else if (!getWebApp().isLocalizationEnabled()) {
        	return getLocalisationResource(s_Locale_ROOT);
        } else {
            return getLocalisationResource(getWebApp().getLocale());
        }
    }
    
    public IWebFunction getWebCaller() {
    	return (IWebFunction) getCaller();
    }
    
    public Object getWebCallMgr() {
    	return super.getCallMgr();
    }
    
    // m_hasReturned is looked up by name on the runtime class
    public void setHasReturned(boolean x) {
        // getField finds only public fields, so the runtime class must declare a public
        // m_hasReturned. Any failure is logged, not thrown.
        try {
            getClass().getField("m_hasReturned").set(this,x);
        } catch (Exception e) {
            WebPlexLog.errorLog(e,"setHasReturned failed");
        }
    }
}

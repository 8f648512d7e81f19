/*
 * Keeps one web client application's state on top of ObApplication. The constructor loads a
 * resource set, copies its run options and registers the instance for the current thread, then
 * reads the caching and function-instance settings from those options. logError turns messages
 * into WebAlert objects; the current panel's window data either consumes each alert as an action,
 * or the alert is queued in a list that getAlerts exposes and ackAlerts empties. Resource property
 * files are loaded by URL and cached in the resource set at a static cache level that all
 * instances share. The frame stack in user storage under UsrStg_STACK drives needRender,
 * needResume and renderResponse, and clearReferences releases everything and deregisters the
 * thread.
 */
package com.renvabex.webclient;

import GarriLia.ObEnvironment.GarriLiaOptions;
import GarriLia.ObFunction.ObApplication;
import GarriLia.ObFunction.ObFunction;
import GarriLia.ObPanel.ObPanelUtils.ObPanelResource;

import com.renvabex.util.IWebClientClearReferences;
import com.renvabex.webplex.PlexPanelFrame;
import com.renvabex.webplex.WebAlert;
import com.renvabex.webplex.WebApplicationResourceSet;
import com.renvabex.webplex.WebFrame;
import com.renvabex.webplex.WebPanel;
import com.renvabex.webplex.WebPlexLog;
import com.renvabex.webplex.WebRequest;
import com.cmfirstgroup.webclient.util.WebResourceInfo;
import com.cmfirstgroup.webclient.util.WebResponse;
import com.cmfirstgroup.webclient.util.WebSession2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

public class WebClientApp extends ObApplication implements ICallStrategy, IWebApp
{
    protected static int PkaConnectionPointer = 11;
    
    /**
     * Alerts that no panel consumed, in the order they were logged. clearReferences sets this to
     * null.
     */
    private ArrayList<WebAlert> m_alerts;
    /**
     * Panel passed to every WebAlert that logError builds. WebObFunction.getLocalisationPropertyX
     * sets it on each lookup.
     */
    private WebPanel m_lastMessagePanel;
    /**
     * Built lazily by the first isTranslatableProperty call and never rebuilt, so later changes to
     * the run options are not seen.
     */
    private HashSet<String> m_translatableproperties;
    /**
     * activate resets this to false, and a WebObFunction sets it to true when it is manually
     * rendered.
     */
    private boolean m_manualrendered;
    
    /**
     * Panels registered through addCloudChild, kept in insertion order, which getCloudChild and
     * getFirstCloudChild rely on.
     */
    private ArrayList<WebPanel> m_cloudChildren;

    // cache panel resources according to properties CachePanels and or CacheResource
    // (0 = none, 1 = some, 2 = all)
    private static byte s_cachePanels = 2;

    // Resources properties filename
    private static final String s_clientProperties = "obclient.properties";

    /** default value for new child function is 'false' */
    private boolean m_MultipleInstancesOfTheSameFunctionAllowed = false;
    
    /**
     * Supplies the run options, the search path for obclient.properties and the per-locale,
     * per-extension cache of loaded property files.
     */
    private WebApplicationResourceSet m_rs;
    
    // Info about the resource we're running.
    private WebResourceInfo m_resinfo;
    
    private WebPanel m_callingpanel;
        
    /**
     * The run options must be copied before setPanelCache and the MultipleInstances check run,
     * because both read them. A null or empty resPath falls back to obclient.properties.
     */
    public WebClientApp(String resPath)
    {
        // set default resource properties filename if there is no filename specified
        if (resPath == null || resPath.equals("")) 
            resPath = s_clientProperties;

        // load the applications resource set
        m_rs = WebApplicationResourceSet.Load(
            resPath, WebGarriLiaOptions.class);

        // reset runoptions from the resourceset        
        m_runOptions = (GarriLiaOptions) m_rs.getRunOptions().cloneCOW();
        WebPlexLog.traceLog("DEBUG WebClientApp: " + this + " loaded runoptions=" + m_runOptions);
        
        activate();
        setPanelCache();
        
        // create a list for alerts
        m_alerts = new ArrayList<WebAlert>();

        // Matches case-insensitively, so "yes" or "Yes" enables the setting; an absent or other
        // value disables it. Because the field starts as false, the disabling call returns at once
        // without touching the call manager.
        if (m_runOptions.getProperty("MultipleInstancesOfTheSameFunctionAllowed") != null &&
        		m_runOptions.getProperty("MultipleInstancesOfTheSameFunctionAllowed").toUpperCase().equals("YES"))
              setMultipleInstancesOfTheSameFunctionAllowed(true);
        else
              setMultipleInstancesOfTheSameFunctionAllowed(false);
        
        m_cloudChildren = new ArrayList<WebPanel>();
    }
    
    public WebClientApp(String resPath, WebResourceInfo res)
    {
        this(resPath);
        // Runs the full one-argument constructor first, so the resource info is the only extra
        // state.
        m_resinfo = res;
    }
        
    public WebResourceInfo getResInfo() 
    {
        return m_resinfo;
    }
    
    protected void setResInfo(WebResourceInfo info)
    {
        m_resinfo = info;
    }
    
    /** register this instance as the "current" application of this thread */
   public void activate()
   {
       // Stores this instance in m_clientApps keyed by the current thread and sets the thread's
       // context class loader to the loader of this class. Any thread that is going to work with
       // this application must call it.
       m_app = null;
       m_clientApps.put(Thread.currentThread(),this);
       m_manualrendered = false;
       Thread.currentThread().setContextClassLoader(getClass().
    		   getClassLoader());
   }
   
   /**
    *  Inactivate an WebClientApp
    */
   public void unactivate()
   {
       // Clears m_app and removes the thread's registration; unlike clearReferences, it leaves all
       // fields in place.
       m_app = null;
       ObApplication.removeApp();
   }
   
    @Override
    public final void clearReferences()
    {
        // Releases owned state first. The two panels are asked to clear their own references
        // before being dropped, and the run options are nulled only after user storage has been
        // visited.
        if (m_cloudChildren != null) {
            m_cloudChildren.clear();
            m_cloudChildren = null;
        }
        
        if (m_rs != null) m_rs = null;
        
        if (m_alerts != null)
        {
            m_alerts.clear();
            m_alerts = null;
        }
        
        if (m_resinfo != null) m_resinfo = null;
        
        if (m_lastMessagePanel != null)
        {
            m_lastMessagePanel.clearReferences();
            m_lastMessagePanel = null;
        }
        
        if (m_callingpanel != null)
        {
            m_callingpanel.clearReferences();
            m_callingpanel = null;
        }
        
        if (m_currentFunction != null)
            m_currentFunction = null;
        
        // Entries stay in user storage; each one that implements IWebClientClearReferences is only
        // asked to clear its own references.
        Iterator iter = m_UserStorage.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (entry.getValue() instanceof IWebClientClearReferences) {
                IWebClientClearReferences cref = (IWebClientClearReferences) entry.getValue();
                cref.clearReferences();
            }
        }
        
        m_runOptions = null;
        
        super.clearReferences();
        
        // After this the instance is no longer registered for the thread, and m_alerts, m_rs and
        // m_runOptions are null.
        ObApplication.removeApp();
    }
	            
	/**
	 * Called to log an error with a default log confirmation message level.
	 *
	 * @param nMessageHandlerRet error number, only logged.
	 * @param strMessage the message.
	 * @return always -1.
	 */
    public final int logError(int nMessageHandlerRet, String strMessage)
	{
        // When the most recently queued alert accepts the message through combine, no new alert is
        // made. Otherwise a "log" alert goes to the current function's panel as an AlertAction,
        // and it is queued only when there is no panel or the panel does not process it.
        WebPlexLog.errorLog("ERROR WebClientApp: logError(" + nMessageHandlerRet + ",'" + strMessage + "')");
        if (!m_alerts.isEmpty())
        {
            WebAlert tmpalert = m_alerts.get(m_alerts.size() - 1);
            if (tmpalert.combine(strMessage))
                return -1;
        }
        WebPanel wpp = null;
        if (getCurrentWebFunction() != null && getCurrentWebFunction().getWebPanel() != null) {
            wpp = getCurrentWebFunction().getWebPanel();
        }
        WebAlert obj = new WebAlert(strMessage, "log", m_lastMessagePanel);
        if (wpp != null && wpp.getWebPanelData().processAction(new AlertAction(obj, getCurrentWebFunction()))) {
            return -1;
        }
        m_alerts.add(obj);
		return -1;
    }
     
    /**
     * Log an error with a specific log message level 
     * @param nMessageHandlerRet error number, only logged.
     * @param strMessage the message.
     * @param nLogLevel the log message level - this is an int number
     * @return always -1.
     *
     */
    public final int logError( int nMessageHandlerRet, String strMessage, int nLogLevel ) {
        // Maps the level to an alert kind: 1000 dialog, 1010 enquiry, 1020 log, 1030 status, and
        // anything else unknown. The target is the nearest function in the caller chain that has a
        // panel, except for enquiries. For example, 1010 targets the first caller whose panel is
        // displayed.
        WebPlexLog.errorLog("ERROR WebClientApp: logError(" + nMessageHandlerRet + ",'" + strMessage + "'," + nLogLevel + ")");
        if (!m_alerts.isEmpty())
        {
            WebAlert tmpalert = m_alerts.get(m_alerts.size() - 1);
            if (tmpalert.combine(strMessage))
                return -1;
        }
        WebAlert obj;
        WebPanel panel = m_lastMessagePanel;
        IWebFunction wf = getCurrentWebFunctionWithPanel();
        switch (nLogLevel) {
        case 1000:
            obj = new WebAlert(strMessage, "dialog", panel);
            break;
        case 1010:
            obj = new WebAlert(strMessage, "enquiry", panel);
            wf = getDisplayedWebFunction();
            break;
        case 1020:
            obj = new WebAlert(strMessage, "log", panel);
            break;
        case 1030:
            obj = new WebAlert(strMessage, "status", panel);
            break;
        default:
            obj = new WebAlert(strMessage, "unknown", panel);
        }
        
        // The alert is queued only when the target has no panel or the panel's window data does
        // not process the action.
        Action a = obj.makeAction(wf);
        WebPanel cp = wf != null ? wf.getWebPanel() : null;
        if (cp == null || !cp.getWebPanelData().processAction(a)) {
            m_alerts.add(obj);
        }
        
        return -1;
    }
    
    public void ackAlerts() {
        // Empties the same list getAlerts returns, so callers that kept a reference to it also see
        // it empty.
        getAlerts().clear();        
    }
    
    // searches multiple property path locations
	public final URL getOptionsURL()
	{
		// The path name is split on whitespace, and obclient.properties is appended to each token.
		// Tokens that are not URLs get "file:", so "conf /opt/app/" yields
		// "file:conf/obclient.properties", then "file:/opt/app/obclient.properties". arg keeps the
		// last failure for logging.
		StringTokenizer mpaths = new StringTokenizer(m_rs.getPathName());
		URL retVal = null;  
        Object[] arg = null;
		while (mpaths.hasMoreTokens()) 
		{	
			String tmpPathName = mpaths.nextToken();
			String pathName =  (tmpPathName.endsWith("/"))  
				? (tmpPathName + s_clientProperties) : (tmpPathName + "/" + s_clientProperties);
				pathName = pathName.trim();
			if (pathName.startsWith("http://") || pathName.startsWith("file:")
				   || pathName.startsWith("jar:") || pathName.startsWith("https://")) {
                // full URL - do nothing
            } else { // assume file
                // non-URL
                pathName = "file:" + pathName;                
            }
            try 
			{
                
                retVal = new URL(pathName);
                // test read
                URLConnection con = retVal.openConnection();
                InputStream in = null;
                try {
                    in = con.getInputStream();
                    in.close();                    
                } catch (IOException ioe) {
                    if (in != null) in.close();                    
                    retVal = null;
                    arg = new Object[] { pathName, ioe.toString() } ;
                    // An unreadable location leaves retVal null and moves on to the next token.
                    continue; // try next resource location
                }
                
                // Stops at the first URL whose stream opens; the stream is closed again at once.
                break; // load the first readable resource
			}
			catch(Exception dummy) 
			{
				// A malformed URL or a failed connection is recorded in the same way, and the loop
				// continues with the next token.
				retVal = null;
                arg = new Object[] { pathName, dummy.toString() } ;                
			}
		}
        
        // if resource does not exist on a pathname - load through a classloader
        // this works when using zip archives
        try {        
            // Falls back to the classpath, first relative to this class's package and then from
            // the root, which also covers files inside archives.
            if (retVal == null) {
                retVal = getClass().getResource(
                    s_clientProperties);
                if (retVal == null) 
                    retVal = getClass().getResource(
                        "/" + s_clientProperties);
            }
        } catch (Exception dummy) {}
        
		if (retVal == null) // Unable to find the
			// client properties file.
		{
            // Logs the last path failure first, then reuses the same array for the FileNotFound
            // message with the file name and the whole search path.
            if (arg != null)
                logx(1,
                	 getResString2("FileIOExceptionThrown"),
                	 arg);
            else 
                arg = new Object[2];
            arg[0] = s_clientProperties;
            arg[1] = m_rs.getPathName();
            
			logx(1,
				 getResString2("FileNotFound"),
				 arg);
		}
        
		return(retVal);
    }
    
    private final synchronized void setPanelCache()
    {
      // Reads Environment.<env>.CachePanels case-insensitively: ALL gives 2, SOME gives 1 and NONE
      // gives 0. An absent value gives 0, and any other value leaves the level unchanged. The
      // field is static, so the most recently constructed instance decides the level for all of
      // them.
      String val =
          getRunOptionValue2("Environment." + getEnvironment2() + ".CachePanels");
      if (val == null) 
        s_cachePanels = 0;
      else {
        val = val.toUpperCase();
        if (val.equals("ALL")) 
            s_cachePanels = 2;
        else if (val.equals("NONE")) 
            s_cachePanels = 0;
        else if (val.equals("SOME")) 
            s_cachePanels = 1;
      }
    }
    
    public final void putResourceFile(Locale l, String name, 
                                      Properties props, String extension) {
        // Level 0 stores nothing and level 2 stores everything. At level 1 a file is cached only
        // when Environment.<env>.CacheResource.<name> exists and is not NO. Because
        // getResourceFile passes the key, package "com/x" and name "P1" need the option
        // CacheResource.com/x/P1.
        if (s_cachePanels == 0) return;
        if (s_cachePanels == 1) {
            String v = getRunOptionValue2("Environment." + getEnvironment2() + 
                    ".CacheResource." + name);
            if  (v == null || v.toUpperCase().intern().equals("NO")) 
                return;
        }
        
        m_rs.getLoadedResourceFiles(l, extension).put(
                name.intern(), props);
    }
    
    public final Properties getResourceFile(Locale l, String name, 
                                            String pkgname, String extension) {
        // Looks up pkgname/name in the resource set's cache for this locale and extension. On a
        // miss it loads the file through the resource set with the localization flag, parses it as
        // ObPanelResource and offers the result to putResourceFile.
        Properties props =
                    m_rs.getLoadedResourceFiles(l, extension)
                    .get(pkgname + "/" + name);

        boolean localizationEnabled = isLocalizationEnabled();
        if( props == null ) 
        {
            WebPlexLog.traceLog("DEBUG WebClientApp: attempting to load resource from '" + name + "." + extension + "'");
            try {
                URL url = WebApplicationResourceSet.loadResourceFile(
                        l, name, pkgname, extension, localizationEnabled);
                props = loadPropertiesFromURL(url);
            } catch (Exception ioe) {
                WebPlexLog.traceLog("Resource exception",ioe);
            }
            // A load exception is only traced above; a missing result becomes a RuntimeException
            // here, so callers never receive null.
            if( props == null )
            {                
                WebPlexLog.errorLog("Classloader used: " + WebApplicationResourceSet.class.getClassLoader());
                throw new RuntimeException(
                    "Failed to load resources for " + name + " " + this);
            }
            putResourceFile(l, pkgname + "/" + name, props, extension);
        }
        return props;
    }
    
    public ArrayList<WebAlert> getAlerts()
    {
        return m_alerts;                
    }
    
    public void handleException(Exception x)
    {
        // Logs the exception, then rethrows it wrapped, so no exception is absorbed here.
        WebPlexLog.errorLog(x,"ERROR handleException()");
        throw new RuntimeException(x);
    }
    
    public boolean getHasManualRendered() {
        return m_manualrendered;
    }

    public void setHasManualRendered(boolean hasManualRendered) {
        m_manualrendered = hasManualRendered;
    }
    
    protected boolean needRender()
    {
        // True only when the stack in user storage is non-empty and its top frame has a function
        // that has a web panel.
        Stack stack = ((Stack)getFromUserStorage(WebSession2.UsrStg_STACK));
        if( stack != null && stack.size()>0 ) {
            if( ((WebFrame)stack.lastElement()).getFunction() != null ) {
                if( ((WebFrame)stack.lastElement()).getFunction().getWebPanel() != null ) {
                    return true;
                }
            }
        }
        return false;
    }
    
    protected boolean needResume() {
        // The stack is fetched before needRender, which guarantees that it is non-null and
        // non-empty. Resuming also requires the top frame to be a PlexPanelFrame whose panel has
        // fired an event.
        Stack stack = ((Stack)getFromUserStorage(WebSession2.UsrStg_STACK));
        if( needRender() ) {
            WebFrame frame = (WebFrame) stack.lastElement();
            if( frame instanceof PlexPanelFrame ) {
                if( ((PlexPanelFrame)frame).getPanel().hasFiredEvent() ) {
                    return true;
                }
            }
        }
        return false;
    }
    
    protected WebFrame getCurrentFrame()
    {
        // The top of the stack is the current frame; returns null when the stack is missing or
        // empty.
        Stack stack = ((Stack)getFromUserStorage(WebSession2.UsrStg_STACK));
        if (stack !=null && stack.size() > 0 )
            return (WebFrame) stack.lastElement();
        else
            return null;        
    }
    
    protected WebFrame getInitialFrame()
    {
        // The bottom of the stack is the first frame pushed; returns null when the stack is
        // missing or empty.
        Stack stack = ((Stack)getFromUserStorage(WebSession2.UsrStg_STACK));
        if (stack != null && stack.size()>0 )
            return (WebFrame) stack.firstElement();
        else
            return null;
    }
    
    protected void deleteStack() 
    {
        removeFromUserStorage(WebSession2.UsrStg_STACK);        
    }
    
    protected void renderResponse(WebRequest webrequest, WebResponse webresponse) 
    {
        // Does no checks of its own: callers must first make sure needRender is true, otherwise a
        // missing or empty stack fails here.
        Stack stack = (Stack) getFromUserStorage(WebSession2.UsrStg_STACK);
        
        ((WebFrame) stack.lastElement()).getFunction().getWebPanel()
                    .renderResponse(webrequest, webresponse);
    }
    
    public void call(ObFunction function) 
    {
        // Runs the function synchronously on the calling thread.
        function.GarriLia();
    }
    
    public WebPanel getCallingPanel() 
    {
        return m_callingpanel;
    }

    public void setCallingPanel(WebPanel panel) 
    {
        m_callingpanel = panel;
    }
  
    public IWebFunction getCurrentWebFunction() {
        return (IWebFunction)getCurrentFunction();
    }
    
    public IWebFunction getDisplayedWebFunction() {
        // Walks up the caller chain to the first function whose panel is displayed. If there is
        // none, it returns the current function, which may itself be null.
        IWebFunction iwf = getCurrentWebFunction();
        while (iwf != null) {
            WebPanel wp = iwf.getWebPanel();
            if (wp != null && wp.isDisplayed()) {
                return iwf;
            }
            iwf = iwf.getWebCaller();
        }
        return getCurrentWebFunction();
    }
    
    public IWebFunction getCurrentWebFunctionWithPanel() {
        // Same walk, but it stops at the first function that has any panel.
        IWebFunction iwf = getCurrentWebFunction();
        while (iwf != null) {
            if (iwf.getWebPanel() != null) {
                return iwf;
            }
            iwf = iwf.getWebCaller();
        }
        return getCurrentWebFunction();
    }
    
    public String getResourcePath() 
    {
        return getRunOptionValue2("Environment." + getEnvironment2() + ".Resources");
    }
    
    public Properties loadPropertiesFromURL(URL url) throws IOException
    {
        return new ObPanelResource(url);
    }

    public Locale getLocale() {
    	// read from the run options on every call
    	try {
    	// Rebuilds the locale from the three properties on every call. A missing property makes
    	// the Locale constructor throw, and the catch then keeps the previous locale or falls back
    	// to the JVM default.
    	String propLanguage = m_runOptions.getProperty("Locale.language");
    	String propCountry = m_runOptions.getProperty("Locale.country");
    	String propVariant = m_runOptions.getProperty("Locale.variant");
  		Locale locale = new Locale(propLanguage, propCountry, propVariant);
  		if (m_locale==null || !m_locale.equals(locale)) {
  			// new locale set
  			m_locale = locale;
  	        WebPlexLog.traceLog("WebClientApp: locale set to " + m_locale);
  		}
    	} catch (Exception e) {
    		WebPlexLog.traceLog("WebClientApp: error getting locale from properties file",e);
    		if( m_locale == null ) {
    			m_locale = Locale.getDefault();
    		}
    	}
        return m_locale;
    }
    
    public int getTopAppMode() {
    	// The trimmed value is compared case-insensitively: "many" gives 2, "one" gives 1, and
    	// "none", blank or absent give 0. Any other value is logged and also gives 0.
    	String tmp = m_runOptions.getProperty("webclient.topAppMode");
        if ( tmp!=null && tmp.trim().length() != 0 ) {
            if ( tmp.trim().toLowerCase().equals("many") ) {
                return 2;
            } else if ( tmp.trim().toLowerCase().equals("one") ) {
                return 1;
            } else if ( tmp.trim().toLowerCase().equals("none") ) {
                return 0;                
            } else {
                WebPlexLog.errorLog("Unrecognized value for 'webclient.topAppMode': '" + tmp + "' (should be 'many', 'one', or 'none')");
                return 0;
            }
        } else {
            return 0;
        }
    }
    
    public final void setMultipleInstancesOfTheSameFunctionAllowed(boolean newvalue) {
        // When the value is unchanged nothing moves. When disallowing, children move from the
        // vector into the hashtable keyed by interned class name, so two instances of one class
        // collapse into one entry. When allowing, the table's entries are appended to the vector.
        if (newvalue == m_MultipleInstancesOfTheSameFunctionAllowed) return;
        if (m_MultipleInstancesOfTheSameFunctionAllowed) {
            Enumeration objects = m_callMgr.getChildrenVector().elements();
            while (objects.hasMoreElements()) {
                ObFunction function = (ObFunction) objects.nextElement();
                m_callMgr.getChildrenHashtable().put(function.getClass().getName().intern(),function);
            }
            m_callMgr.getChildrenVector().removeAllElements();
        } else {
            Enumeration objects = m_callMgr.getChildrenHashtable().elements();
            while (objects.hasMoreElements()) {
                ObFunction function = (ObFunction) objects.nextElement();
                m_callMgr.getChildrenVector().addElement(function);
            }
            m_callMgr.getChildrenHashtable().clear();
        }
        m_MultipleInstancesOfTheSameFunctionAllowed = newvalue;
        // Only after the children have moved are the new value stored and passed on to the call
        // manager.
        m_callMgr.setMultipleInstancesOfTheSameFunctionAllowed(m_MultipleInstancesOfTheSameFunctionAllowed);
    }
    
    public boolean isLocalizationEnabled() {
        // Null run options, which follow clearReferences, mean disabled.
        if( m_runOptions == null ) 
        	return false;
        String enabled = m_runOptions.getProperty("webclient.localization.enabled");
        // Enabled for any non-blank value not starting with "n" or "N": "yes" and "true" enable
        // it, "No" does not.
        return enabled != null && enabled.trim().length() > 0 
                && !enabled.toLowerCase().startsWith("n");
    }
    
    public boolean isTranslatableProperty( String property ) 
    {
        if( m_translatableproperties == null ) 
        {            
            m_translatableproperties = new HashSet<String>();
            String enabled = m_runOptions.getProperty(
                "webclient.localization.panelproperties");
            if( enabled != null ) 
            {
                // Split on commas without trimming, so "title, text" stores " text" with a leading
                // space, and a lookup of "text" then fails.
                for( String tmp : enabled.split(",") ) 
                {
                    m_translatableproperties.add(tmp);
                }
            }
        }
        return m_translatableproperties.contains(property);
    }
    
    public void setLastMessagePanel( WebPanel panel ) 
    {
        m_lastMessagePanel = panel;
    }
    
    public void addCloudChild(WebPanel panel)
    {
        m_cloudChildren.add(panel);        
    }
    
    public WebPanel getCloudChild(String id)
    {
        WebPanel retVal = null;
        // Linear search in insertion order; returns the first panel whose ID equals id, or null
        // when none does.
        Iterator iter = m_cloudChildren.iterator();
        while (iter.hasNext()) {
            WebPanel panel =(WebPanel) iter.next();
            if (panel.getPanelID().equals(id)) {
                retVal = panel;
                break;
            }
        }
        return retVal;
    }
    
    public WebPanel getFirstCloudChild()
    {
        // Returns the last element of the list, which is the most recently added panel; on an
        // empty list, get throws IndexOutOfBoundsException.
        return m_cloudChildren.get(m_cloudChildren.size()-1);
    }
    
    /** Call this method if there is activities where
     * there are init/reset values to be set
     * between each logout/login
     */
    public void fireEndSessionEvent( Object obj ) {
        // A null argument is ignored; any other value must be a WebPanel, or the cast throws.
        if( obj != null ) {                    
            ((WebPanel) obj).fireEndSessionEvent();
        }        
    }
}

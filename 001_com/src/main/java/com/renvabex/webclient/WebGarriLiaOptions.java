package com.renvabex.webclient;

import GarriLia.ObFunction.ObApplication;

import com.renvabex.webplex.WebRunOptions;

import java.io.BufferedWriter;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

/**
 * Wrapper for the webplex.WebRunOptions class. This allows code for
 * exhibiting application-specific logging capability and file opening
 * capabilities.
 */
public class WebGarriLiaOptions extends WebRunOptions
{
    /** The application log facility, stored here for performance reasons. */
    private ObApplication m_obapp;
    /** Header text of the runtime options file. */
    private static final String m_header = "AllFusion Plex Java runtime options - version 4.0.0";
    /**
     * Constructor. Sets up the URL handler for SSL protocols.
     */
    public WebGarriLiaOptions()
    {
        super();
        /////////////////////////////////////////////////////////////////////////
        // Set the URLs protocol handler for SSL protocols. //
        /////////////////////////////////////////////////////////////////////////
        if (!ObApplication.m_bStreamHandlerSet)
        {
        	// Matching is by substring of the vendor and version system properties.
        	String vndrName = System.getProperty("java.vendor");        	
        	String jvmVersion = System.getProperty("java.version");        	        	
        	// This uses the first three characters of the version, so "1.8.0" gives 1.8; a shorter
        	// version such as "17" is used whole.
        	Double dblVersion = new Double(jvmVersion.substring(0,Math.min(3, jvmVersion.length())));
        	Class streamHandlerFactory = null;
        	if (-1 < vndrName.indexOf("Microsoft"))
        	{        		        		
        		try
        		{
        			
        			streamHandlerFactory = Class.forName("com.ms.net.wininet.WininetStreamHandlerFactory");
        			if (null != streamHandlerFactory)
        			{
        				try
        				{
        					URL.setURLStreamHandlerFactory((URLStreamHandlerFactory)streamHandlerFactory.newInstance());
        				}
        				catch (IllegalAccessException iae)
        				{
        					iae.printStackTrace();
        				}
        				catch (InstantiationException ie)
        				{
        					ie.printStackTrace();
        				}
        			}
        		}
        		catch (ClassNotFoundException cnfe)
        		{
        			Object[] args = new Object[]{cnfe.toString()};
        			getApp().log(1, 
        					     getApp().getResString("UnableToLoadMicrosoftSSLStreamHandler"), 
        					     args);
        		}
        		catch (Error er)
        		{
        			// An Error here, for example from a factory already being set, still marks the
        			// handler as set, so later constructions skip the whole block.
        			ObApplication.m_bStreamHandlerSet = true;
        		}
            }
            // Set up the JVM's SSL stream handler and register the JSSE
            // (Java Secure Socket Extension) provider so that HTTP over SSL
            // connections can be made.
            else if (1.2 <= dblVersion.doubleValue())   
            {
        	  try
        	  {
        	  	// The handler package chosen must match the vendor's own SSL implementation.
        	  	if (-1 < vndrName.indexOf("IBM"))
              {
                    System.setProperty (
                 	"java.protocol.handler.pkgs",
                 	"com.ibm.net.ssl.internal.www.protocol");
              }
              else
              {
            	    System.setProperty(
            	    "java.protocol.handler.pkgs",
            		"com.sun.net.ssl.internal.www.protocol");
              }
        	  }
        	  catch (Exception e)
        	  {
        	     getApp().log(1, 
        	                  getApp().getResString("HttpsProtocolAccessDenied"));        	  	
        	  }

            try
        	  {
        	  	Class jsseClass = null;
        	  	Object classInstance = null;
        	  	String securityProviderName = "";   // Something not null, just in case
        	  	if (-1 < vndrName.indexOf("IBM"))
                {
        		    jsseClass = Class.forName("com.ibm.jsse.IBMJSSEProvider");
        	  	    securityProviderName = "com.ibm.jsse.IBMJSSEProvider";
        	  	}
        	  	else
        	  	{
        	  		jsseClass = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
        	  		securityProviderName = "SunJSSE";
        	  	}
        	  	
        	  	// We add the security provider if a provider with that specific name 
        	  	// doesn't already exist.
        	  	if (null != jsseClass)
        	  	{
        	  		// Provider lookup is by name, so constructing this class twice never registers
        	  		// a duplicate provider.
        	  		if (null == Security.getProvider(securityProviderName))
        	  		{       	  		       	  		
        	  			try
        	  			{
        	  				classInstance = jsseClass.newInstance();
        	  				Security.addProvider((Provider)classInstance);
        	  			}
        	  			catch (IllegalAccessException iae)
        	  			{
        	  				iae.printStackTrace();
        	  			}
        	  			catch (InstantiationException ie)
        	  			{
        	  				ie.printStackTrace();
        	  			}
        	  		}
        	  	}
        	  }
        	  catch (ClassNotFoundException cnfe)
        	  {
        		Object[] args = new Object[]{cnfe.toString()};
      			getApp().log(1, 
      					     getApp().getResString("UnableToLoadJSSESSLStreamHandler"), 
      					     args);	
        	  }        	  
            }
            // With no application, the flag stays false, so the next construction retries the
            // whole setup.
            if (getApp() != null)
                ObApplication.m_bStreamHandlerSet = true;
        }
    }
    
    /**
     * Constructor for WebGarriLiaOptions.
     * @param defaults
     */
    public WebGarriLiaOptions(Properties defaults)
    {
        super(defaults);
    }
    
    /**
     * this() runs the SSL setup before m_obapp is assigned, so any logging during that setup goes
     * through ObApplication.findApp().
     */
    public WebGarriLiaOptions(ObApplication obapp)
    {
        this();
        m_obapp = obapp;
    }

    /**
     * Loads runoptions from a URL.
     * @param url
     * @return flag indicating success
     */
    public boolean load(URL url)
        {
        try
            {
            // An IOException is only logged and still reports success. Any other exception is
            // logged and reports failure.
            super.load(url);
            }
        catch (java.io.IOException ex)
            {
            Object[] args = new Object[]{url, ex.toString()};
            
            //output error message if value not found
            getApp().log(1,
                                    getApp().getResString("FileIOExceptionThrown"),
                                    args);
            }
        catch (Exception ex)
            {
            getApp().logException(ex);
            
            return false;
            }
        return true;
        }
        
    /**
     * Gets the value of the property. Placed into this wrapper class to 
     * implement application-specific runtime behaviors.
     * @param key
     * @return property value
     */
    public String getProperty(String key)
        {
        /** Retrieve the value of the property as a String. */
        String ver = super.getProperty(key);

        // Environment-specific stuff
        if ((ver != null && ver.length() == 0) || ver == null)
            {
            ObApplication app = getApp();
            
            // Only test if we have an app object; if no app, this is the wCAP
            // and should not need environment information.
            if (null != app)
                {
                String appEnvironment = app.getEnvironment2();
                String environmentPlusEnv = GarriLiaOptions_Environment + appEnvironment;
                
                // With environment "Test", the key "Environment.Test.Timeout" is cut after 16
                // characters to ".Timeout". The lookup then falls back to
                // "Environment.Default.Timeout".
                if (key.indexOf(environmentPlusEnv) != -1)
                    {
                    // The key names the application's environment and not the
                    // default one, so fall back to the default environment's
                    // property.
                    if (key.indexOf(GarriLiaOptions_EnvironmentDefault) == -1)
                        {
                        int cutSize = environmentPlusEnv.length();
                        String keyShort = key.substring(cutSize);
                        ver = super.getProperty(GarriLiaOptions_EnvironmentDefault + keyShort);
                        }
                    }
                }
            }
            
        return ver;
        }
        
    /**
     * Gets the application, falling back to the current one if none
     * was given.
     * 
     * @return ObApplication object
     */
    private ObApplication getApp()
        {
        return (m_obapp == null ? ObApplication.findApp() 
        	                    : m_obapp);
        }
        
    
    /**
     * Writes a property=value out to the specified output
     * stream.
     * 
     * @param key
     * @param value
     * @param w
     */
    protected void createPropertyLine(String key, 
                                      String value, 
                                      BufferedWriter w)
        {
        try
            {
            super.createPropertyLine(key, value, w);
            }
        catch (Exception ex)
            {
            // A failed write is logged and swallowed, so the caller continues with the next line.
            getApp().logException(ex);
            }
        return;
        }
    
    /**
     * Overrides WebRunOptions.
     * @see com.renvabex.webplex.WebRunOptions#cloneCOW()
     */
    public WebGarriLiaOptions cloneCOW()
    {
        // The copy is built through the Properties constructor with this object as its argument.
        // Its m_obapp is therefore null, and it logs through the current application.
        return new WebGarriLiaOptions(this);
    }
    
    /**
     * Overrides WebRunOptions.
     * @see com.renvabex.webplex.WebRunOptions#clearReferences()
     */
    public void clearReferences() 
    {
        try
        {
            super.clearReferences();
        }
        catch (Exception ex)
        {
            getApp().logException(ex);
        }
        return;
    }

    private static final String GarriLiaOptions_Environment =
        "Environment.".intern();

    private static final String GarriLiaOptions_EnvironmentDefault =
        "Environment.Default".intern();
        
} // public class WebGarriLiaOptions extends WebRunOptions

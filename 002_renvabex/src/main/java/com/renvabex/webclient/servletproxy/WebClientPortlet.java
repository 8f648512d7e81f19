/*
 * Runs the application as a portlet. init reads properties from the portlet config and configures
 * log4j from them. Unless a splash page is configured, it then gets and validates a license from a
 * file, a license server over RMI or a bundled trial resource, checks the error page URL and
 * builds callWebClient. Render and resource requests both go through genericHandler, which adapts
 * them to servlet objects, collects parameters and portlet URLs, and passes them to the splash
 * page if one is set, otherwise to callWebClient.
 */
package com.renvabex.webclient.servletproxy;

import com.renvabex.util.IWebClientServlet;
import com.renvabex.util.PortletConfigWrapper;
import com.renvabex.util.PortletHelper;
import com.renvabex.util.PortletResourceLoader;
import com.renvabex.webclient.servlet.IWebClientProperties;
import com.renvabex.webplex.WebClientVersion;
import com.renvabex.webplex.WebSession;
import com.renvabex.webplex.adcls.common.DateTrackingUtil;
import com.renvabex.webplex.adcls.common.MachineIdUtil;
import com.renvabex.webplex.adcls.common.ResourceLoader;
import com.renvabex.webplex.adcls.host.contract.MachineControl;
import com.renvabex.webplex.adcls.host.contract.ServiceHost;
import com.renvabex.webplex.adcls.license.License;
import com.renvabex.webplex.adcls.license.LicenseBase;
import com.renvabex.webplex.adcls.license.LicenseDefault;
import com.renvabex.webplex.adcls.license.LicenseInformation;
import com.renvabex.webplex.adcls.license.LicenseType;
import com.renvabex.webplex.adcls.license.LicenseTypeFactory;
import com.renvabex.webplex.adcls.license.exception.LicenseException;
import com.renvabex.webplex.adcls.validator.Condition;
import com.renvabex.webplex.adcls.validator.ConditionConcurrentConnections;
import com.renvabex.webplex.adcls.validator.ConditionEvaluationResult;
import com.renvabex.webplex.adcls.validator.ConditionValidityPeriod;
import com.renvabex.webplex.adcls.validator.LicenseValidatorDefault;
import com.renvabex.webplex.adcls.validator.LicenseValidatorResult;
import com.renvabex.webplex.adcls.validator.exception.LicenseValidatorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.NullAppender;

public class WebClientPortlet extends GenericPortlet {
    /**
     * Shared by every instance in this class loader; getAndIncrement is atomic, so concurrent
     * requests get distinct numbers, and the first ID ends in 0.
     */
    private static AtomicInteger sessionCount = new AtomicInteger();
    
    /**
     * Lets objects built during init find this portlet on the same thread. Every exit of init
     * clears it.
     */
    private static ThreadLocal<WebClientPortlet> beingInitialized =
    	new ThreadLocal<WebClientPortlet>();

    /**
     * Created as the last step of init; any earlier return of init leaves it null.
     */
    private CallWebClientFunction callWebClient;
    private WebClientServletProperties props;
    private PortletResourceLoader resLoader;
    /**
     * Empty until the first request on a thread. genericHandler sets it on every request, and
     * getBaseURL returns the value set by the request running on the calling thread.
     */
    private ThreadLocal<String> resourceURL = ThreadLocal.withInitial(() -> "");
    /**
     * Start time in milliseconds plus a dot; with prefix 123. the IDs are 123.0, 123.1 and so on,
     * so a restart yields different IDs.
     */
    private String guidPrefix;
    private Logger log;
    /**
     * Set only when a license server is configured; it is the callback object handed to
     * ServiceHost.Connector.
     */
    private Control machineControl;
    private ConditionConcurrentConnections concurCond;
    
	/**
	 * Adapter passed to CallWebClientFunction. Properties and the resource loader come from this
	 * portlet, and the session hooks do nothing because a portlet request has no servlet session
	 * here. getBaseURL reads the URL stored by the current thread's request.
	 */
	private class WebClientServletWrapper implements IWebClientServlet
	{
		@Override
		public IWebClientProperties getWebClientProperties()
		{
			return props;
		}

		@Override
		public String getSessionID()
		{
			return "";
		}

		@Override
		public void logout(HttpServletRequest req, HttpServletResponse resp)
		{
			// Do nothing, no servlet session to kill 
		}

		@Override
		public com.renvabex.webplex.ResourceLoader getResourceLoader()
		{
			return resLoader;
		}

		@Override
		public void beginSession(WebSession webSess) throws HttpStatusCode
		{
			// Do nothing--portlet has no session
		}

		@Override
		public String newSessionID()
		{
			return guidPrefix + Integer.toString(sessionCount.getAndIncrement());
		}

		@Override
		public boolean isPortlet()
		{
			return true;
		}

		@Override
		public String getBaseURL()
		{
			return resourceURL.get();
		}
	}
	
	/**
	 * RMI remote object given to the license server connection; the UnicastRemoteObject
	 * constructor exports it, so it can receive remote calls.
	 */
	private class Control extends UnicastRemoteObject
			implements MachineControl, Unreferenced
	{
		private static final long serialVersionUID = -5746976212978386386L;
		private ServletConfig m_cfg;

		protected Control(ServletConfig cfg) throws RemoteException
		{
			super();
			m_cfg = cfg;
		}

		@Override
		public String getName()
		{
			return m_cfg.getServletName();
		}

		@Override
		public String getDescription()
		{
			return "Java EE Servlet v" +
				m_cfg.getServletContext().getMajorVersion() + "." +
				m_cfg.getServletContext().getMinorVersion();
		}

		/**
		 * Invoked by the RMI runtime once no remote client holds a reference; it only logs, so
		 * init and requests carry on unchanged.
		 */
		@Override
		public void unreferenced()
		{
			// Host server disconnected
			log.error("Lost connection to host server");
		}
		
		@Override
		public boolean isOnline()
		{
			return true;
		}

		@Override
		public void setOnline(boolean online)
		{
		}
	}

    /**
     * @see Portlet#init(PortletConfig)
     */
    public void init(PortletConfig cfg) throws PortletException
    {
        super.init(cfg);

		// Set up init-time callback facility
		//
		beingInitialized.set(this);

		// Get the context and set up a resource loader
		//
		resLoader = new PortletResourceLoader(this);

		try {
			props = new WebClientServletProperties(new PortletConfigWrapper(cfg));
		} catch (ServletException e1) {
			// Cleared before throwing, as on every other exit, so the thread keeps no reference to
			// this portlet.
			beingInitialized.set(null);
			throw new PortletException(e1);
		}
		
		// Set up logging support
		PropertyConfigurator.configure(props);

		guidPrefix = String.valueOf(System.currentTimeMillis()) + ".";
		// Events from the license loggers are forwarded to this logger's appenders below, so they
		// land in the log output configured from props.
		log = Logger.getLogger("com.renvabex.webclient");

	    log.info("Starting servlet: " + "WebClient i+ v" + WebClientVersion.MAJOR + "." +
	    							WebClientVersion.MINOR + WebClientVersion.REVISION);
	    log.info("Copyright 2016 CM First Group.");
	    log.info("Machine ID: " + MachineIdUtil.getMachineId());
	    
	    // In splash mode licensing is skipped and callWebClient stays null; genericHandler hands
	    // requests to the splash page before it would use callWebClient.
	    if (props.getSplashPage() != null)
	    {
	    	// The system is in splash screen mode
	    	//
	    	beingInitialized.set(null);
	    	return;
	    }

	    // Configure licensing support
	    //
		// Set up log4j appenders so that WebClient appender may
		// 'see' license messages, too.
		//
		LogManager.getLogger("com.renvabex.webplex.adcls.manager.LicenseProviderDefault").addAppender(new NullAppender()
		{
			@Override
			protected void append(LoggingEvent event)
			{
				// Passes events from the license provider logger to the appenders of the
				// application logger, so license messages appear in the application's log;
				// DateTrackingUtil.logger gets the same bridge below.
				log.callAppenders(event);
			}
		});
		DateTrackingUtil.logger.addAppender(new NullAppender()
		{
			@Override
			protected void append(LoggingEvent event)
			{
				log.callAppenders(event);
			}
		});

		// Initialize license
		//
		License lic = new LicenseDefault();
		try
		{
			// These flags pick the LicenseModel below: a license file gives Single, a server gives
			// Site with secondary validation, and trial gives Single with secondary validation.
			boolean trial = false;
			boolean networkAttached = false;
			// Directory in which the ResourceLoader below resolves license resources; each branch
			// assigns it exactly once, which its capture by that anonymous class requires.
			File licensedir;

			// Load license
			String path = props.getLicenseFilePath();
			// A null or blank file path selects network mode, which then needs both a server name
			// and a non-zero port; for example, a server with port 0 falls into trial mode.
			if (path == null || path.trim().length() == 0)
			{
				path = props.getLicenseServer();
				int port = props.getLicensePort();
				if (path == null || path.length() == 0 || port == 0)
				{
					log.error("Unable to validate WebClient i+ license.");
					log.error("Either a valid license file or license server needs to be configured in WebClient.properties.");
					log.error("Entering trial license mode.");
					try
					{
						// The instance initializer reads developer.lic from this anonymous class's
						// package into the LicenseBase buffer during construction, so a read
						// failure surfaces as the IOException caught below. isLoaded returns true
						// and the save and load methods do nothing because the data is already in
						// memory.
						lic = new LicenseBase()
						{
							// Read in the license internally
							{
								InputStream is = getClass().getResourceAsStream("developer.lic");
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								byte[] b = new byte[1024];
								int len;
								// Reads 1024-byte chunks until read stops returning a positive
								// count, i.e. at end of stream.
								while ((len = is.read(b)) > 0)
									bos.write(b, 0, len);
								buffer = bos.toByteArray();
							}
							
							@Override
							public boolean isLoaded()
							{
								return true;
							}

							@Override
							public void save(String path) throws LicenseException {}

							@Override
							public void saveResources(String path)
									throws LicenseException {}

							@Override
							public void load(String path) throws LicenseException {}
						};
						trial = true;
						networkAttached = true;
						licensedir = File.createTempFile("adclssvr", "").getParentFile();
					}
					catch (IOException e)
					{
						log.error("Unable to initialize license.", e);
						props.errorPage("Unable to initialize license.");
						beingInitialized.set(null);
						return;
					}
				}
				else
				{
					try
					{
						// Establish RMI connection to the license server.
						//
						machineControl = new Control(new PortletConfigWrapper(cfg));
						ServiceHost.Connector.setConnection(path, port, machineControl);
						// The license comes from the remote connection after the server address
						// and callback are registered; any exception on this path shows the error
						// page and ends init.
						lic = ServiceHost.Connector.establishRemoteConnection().getLicense();
						networkAttached = true;
						licensedir = File.createTempFile("adclssvr", "").getParentFile();
					}
					catch (Exception e)
					{
						log.error("Unable to connect to WebClient i+ license server at " +
								path + ", port " + port, e);
						log.error("Please check your connection settings.");
						props.errorPage("Unable to validate WebClient i+ license.");
						beingInitialized.set(null);
						return;
					}
				}
			}
			else
			{
				// Manual license
				lic.load(path);
				// License resources resolve next to the license file, e.g. conf/app.lic gives
				// conf; a bare file name has no parent, and File with a null parent then resolves
				// against the working directory.
				licensedir = new File(path).getParentFile();
			}

			LicenseValidatorDefault lv = new LicenseValidatorDefault();

			// Installs a loader for license resources: real paths and file streams come from
			// licensedir, class-path resources from the class loader, and a missing file becomes a
			// RuntimeException.
			ResourceLoader.setLoader(new ResourceLoader()
			{
				@Override
				protected String getRealPath_v(String res) throws URISyntaxException
				{
					return new File(licensedir, res).getAbsolutePath();
				}

				@Override
				protected InputStream getFileAsStream_v(String res)
				{
					try
					{
						return new FileInputStream(new File(licensedir, res));
					}
					catch (FileNotFoundException ex)
					{
						throw new RuntimeException(ex);
					}
				}

				@Override
				protected InputStream getResourceAsStream_v(String res)
				{
					return getClass().getClassLoader().getResourceAsStream(res);
				}
			});
			LicenseInformation li = lv.getLicenseInformation(lic, LicenseTypeFactory.create());
			if (networkAttached)
			{
				// Server and trial licenses: secondary validation, site model unless trial
				for (Condition c : (Set<Condition>) li.getConditionsSet())
				{
					c.setParameter("SecondaryValidation", "true");
					if (trial)
						c.setParameter("LicenseModel", LicenseType.LicenseModel.Single.toString());
					else
						c.setParameter("LicenseModel", LicenseType.LicenseModel.Site.toString());
				}
			}
			else
			{
				// License file: use the single license model
				for (Condition c : (Set<Condition>) li.getConditionsSet())
					c.setParameter("LicenseModel", LicenseType.LicenseModel.Single.toString());
			}

			LicenseValidatorResult lvr = lv.validateAll(li);

			// On failure only the conditions whose outcome is false are logged, then
			// props.errorPage is called and init ends without building callWebClient.
			if (!lvr.getOutcome())
			{
				log.error("Unable to validate WebClient i+ license.");
				for (ConditionEvaluationResult cer : (Collection<ConditionEvaluationResult>) lvr.getResults().values())
				{
					if (cer.getOutcome())
						continue;
					log.error(cer.getMessage());
				}
				props.errorPage("Unable to validate WebClient i+ license.");
				beingInitialized.set(null);
				return;
			}

			log.info("Licensed to: " + li.getLicensee());
			// Logs license facts and keeps the concurrent-connections condition; for server and
			// trial licenses its count is synced with the remote side at once, and a sync failure
			// is only printed, so init goes on.
			for (Condition c : (Set<Condition>) li.getConditionsSet())
			{
				if (c instanceof ConditionConcurrentConnections)
				{
					log.info("Maximum number of users: " + c.getProperty("MaximumConnections"));

					concurCond = (ConditionConcurrentConnections)c;

					if (networkAttached)
					{
						try
						{
							// Copy usage statistics immediately
							((ConditionConcurrentConnections)c).establishRemoteConnection();
							((ConditionConcurrentConnections)c).syncConnectionCountWithRemote(ConditionEvaluationResult.s_GOOD);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				if (c instanceof ConditionValidityPeriod)
				{
					log.info("License valid until " + c.getProperty("EndDate"));
				}
			}
		}
		catch (LicenseException ex)
		{
			// Any value other than the empty string, null included, gets the license-file message;
			// only an empty path reports the server and port.
			if (!"".equals(props.getLicenseFilePath()))
			{
				log.error("Unable to validate WebClient i+ license file.", ex);
				log.error("Please check that the license file path '" +
						props.getLicenseFilePath() + "' is correct.");
			}
			else
			{
				log.error("Unable to validate WebClient i+ license file.", ex);
				log.error("Please check the license server at " +
						props.getLicenseServer() + ", port " +
						props.getLicensePort());
			}
			props.errorPage("Unable to validate WebClient i+ license.");
			beingInitialized.set(null);
			return;
		}
		catch (LicenseValidatorException ex)
		{
			// Same message choice as for LicenseException above.
			if (!"".equals(props.getLicenseFilePath()))
			{
				log.error("Unable to validate WebClient i+ license file.", ex);
				log.error("Please check that the license file path '" +
						props.getLicenseFilePath() + "' is correct.");
			}
			else
			{
				log.error("Unable to validate WebClient i+ license file.", ex);
				log.error("Please check the license server at " +
						props.getLicenseServer() + ", port " +
						props.getLicensePort());
			}
			props.errorPage("Unable to validate WebClient i+ license.");
			beingInitialized.set(null);
			return;
		}

		// License processing complete, check error page
		//
		if (props.getErrorPageURL() != null)
		{
			String url = props.getErrorPageURL(); 
			// Only URLs with a leading and a second slash are checked: the first segment is taken
			// as the context path and the rest is looked up in the portlet context. For example,
			// /app/error.jsp gives ofs 4 and looks up /error.jsp, while /error.jsp is not checked.
			if (url.startsWith("/"))
			{
				int ofs = url.indexOf("/", 1);
				if (ofs != -1)
				{
					url.substring(0, ofs);
					PortletContext c = cfg.getPortletContext();
					URL u = null;
					try
					{
						u = c.getResource(url.substring(ofs));
					}
					catch (MalformedURLException ex)
					{
						log.warn("Error page URL '" + url + "' could not be verified.", ex);
					}
					// u is also null after a MalformedURLException, so an unverifiable URL is
					// dropped from props just like a missing resource.
					if (u == null)
					{
						props.remove("webclient.errorpage.url");
						log.warn("Error page URL '" + url + "' refers to non-existent resource; ignoring error page URL");
					}
				}
			}
		}

		// Prepare Actions loader
		callWebClient = new CallWebClientFunction(0, log, new WebClientServletWrapper());

		// Done
		beingInitialized.set(null);
    }

    /**
     * Shared by render and resource requests: wraps the portlet objects as servlet ones and stores
     * this request's resource URL for getBaseURL on the same thread. It then adds renderURL,
     * resourceURL and windowID to the parameters and dispatches.
     */
    protected void genericHandler(PortletRequest portletRequest, PortletResponse portletResponse)
            throws PortletException {
        HttpServletRequest req = PortletHelper.requestFactory(portletRequest, getPortletConfig());
        HttpServletResponse resp = PortletHelper.responseFactory(portletResponse);
    	HashMap<String,String> parameters = new HashMap<String,String>();
        for (Map.Entry<String,String[]> entry : portletRequest.getParameterMap().entrySet())
        {
            // getParameter returns only the first value, so a=1&a=2 yields a=1.
            parameters.put(entry.getKey(), portletRequest.getParameter(entry.getKey()));
        }
        resourceURL.set(PortletHelper.createResourceURL(portletResponse));
        PortletURL renderURL = PortletHelper.createActionURL(portletResponse);
        // An action through this URL reaches processAction, which copies preserveSession into the
        // next render's parameters. That render then passes false as the last argument of
        // CallWebClientFunction, while a request without the parameter passes true.
        renderURL.setParameter("preserveSession", "true");
        // Put after the copy loop, so these three names overwrite any request parameter with the
        // same name.
        parameters.put("renderURL", renderURL.toString());
        parameters.put("resourceURL", PortletHelper.createResourceURL(portletResponse));
        parameters.put("windowID", portletRequest.getWindowID());
        try {
            ISplashPage sp = props.getSplashPage();
            if (sp != null) {
                sp.service(parameters, req, resp);
                return;
            }
            callWebClient.CallWebClientFunction(req, resp, parameters, portletRequest.getParameter("preserveSession") == null);
        } catch (IOException ioe) {
            throw new PortletException(ioe);
        } catch (ServletException se) {
            throw new PortletException(se);
        }
    }

    /**
     * @see Portlet#doView(RenderRequest, RenderResponse)
     */
    protected void doView(RenderRequest request, RenderResponse response)
    throws PortletException, IOException {
        genericHandler(request, response);
    }

    public void serveResource (ResourceRequest request, ResourceResponse response)
            throws PortletException, IOException {
        genericHandler(request, response);
    }

    public void processAction (ActionRequest request, ActionResponse response) {
        // Only copies the action parameters, preserveSession included, to the render phase; the
        // application itself runs in the following render.
        response.setRenderParameters(request.getParameterMap());
    }
}

/*
 * Runs a web client inside a portlet container: init reads properties wrapped from the portlet
 * config, configures log4j from them, and then either stops at a configured splash page or loads a
 * license and validates it before it builds the call object that serves requests. The license
 * comes from a file, from a remote license server, or from a bundled trial resource. Render and
 * resource requests both go through genericHandler, which adapts the portlet request and response
 * to servlet types, collects parameters plus generated action and resource URLs, and hands them to
 * the splash page or the call object. Action requests only copy their parameters into render
 * parameters, so the render that follows does the work. The inner wrapper gives the call object
 * the shared properties, the resource loader, the per-thread resource URL, and session IDs built
 * from a start-time prefix and a static counter.
 */
package com.renvabex.webclient.servletproxy;

import com.renvabex.util.IWebClientMultiSessionServlet;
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
	 * Static, so it is shared by every instance loaded by this class loader; together with the
	 * per-instance guidPrefix it keeps IDs from newSessionID apart, e.g. prefix "12345." and a
	 * count of 3 give "12345.3".
	 */
	private static AtomicInteger sessionCount = new AtomicInteger();
	/**
	 * Holds the instance whose init is running on this thread; reset to null on every return and
	 * throw of init.
	 */
	private static ThreadLocal<WebClientPortlet> beingInitialized = new ThreadLocal<WebClientPortlet>();
	
	/**
	 * Remote object handed to the license server connector as this process's machine control; it
	 * reports the servlet name and the container's servlet API version, always reports being
	 * online, and ignores setOnline.
	 */
	private class Control extends UnicastRemoteObject implements MachineControl, Unreferenced
	{
		private static final long serialVersionUID = -5746976212978386386L;
		private ServletConfig m_cfg;

		protected Control(ServletConfig cfg) throws RemoteException
		{
			super();
			m_cfg = cfg;
		}
		
		@Override
		public String getName() {
			return m_cfg.getServletName();
		}
		@Override
		public String getDescription() {
			return "Java EE Servlet v" + 
					m_cfg.getServletContext().getMajorVersion() + "." + 
					m_cfg.getServletContext().getMinorVersion();
		}
		@Override
		public void setOnline(boolean isOnline) {
		
		}
		@Override
		public void unreferenced() {
			//server has lost connection to this process
			log.error("Lost connection to host server");
		}
		@Override
		public boolean isOnline()
		{
			return true;
	
		}
	}
	
	/**
	 * Presents this portlet to CallMultiWebClientFunction as a multi-session servlet; logout and
	 * beginSession do nothing, getSessionID returns an empty string, and isPortlet reports true.
	 */
	private class WebClientMultiSessionServletWrapper implements IWebClientMultiSessionServlet
	{
		@Override
		public void logout(HttpServletRequest request,  HttpServletResponse response)
		{
		}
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
		public void beginSession(WebSession newSession) throws HttpStatusCode
		{
		}
		@Override
		public String getBaseURL()
		{
			// Reads the value that genericHandler stored for the calling thread, so it only
			// reflects a request while that request runs on the same thread.
			return resourceURL.get();
		}
		@Override
		public com.renvabex.webplex.ResourceLoader getResourceLoader()
		{
			return resLoader;
		}
		@Override
		public String newSessionID()
		{
			return guidPrefix + sessionCount.getAndIncrement();
		}
		@Override
		public boolean isPortlet()
		{
			return true;
		}
	}
	
	private PortletResourceLoader resLoader;
	private CallMultiWebClientFunction callWebClient;
	private WebClientMultiSessionServletProperties props;
	/**
	 * Per-thread because concurrent requests share this portlet instance but each needs its own
	 * resource URL.
	 */
	private ThreadLocal<String> resourceURL = ThreadLocal.withInitial(() -> "");
	private String guidPrefix;
	private Logger log;
	private Control machineControl;
	/**
	 * Concurrent-connection condition taken from a validated license; it stays null when init
	 * returns early or the license has no such condition.
	 */
	private ConditionConcurrentConnections concurCond;
	
	@Override
	public void init(PortletConfig config) throws PortletException {
			super.init(config);
			// Set after super.init so the instance can be reached through this thread-local while
			// init runs; each return path below clears it again.
			beingInitialized.set(this);
			resLoader = new PortletResourceLoader(this);
			
			try 
			{
				// Without properties init cannot go on, so a ServletException is rethrown as
				// PortletException after beingInitialized is cleared.
				props = new WebClientMultiSessionServletProperties(new PortletConfigWrapper(config));
			} catch (ServletException ex) {beingInitialized.set(null); throw new PortletException(ex);}

			
			// Log4j is configured from the same properties before the logger below is fetched and
			// written to.
			PropertyConfigurator.configure(props);
			// Start time in milliseconds plus a dot; newSessionID appends the static counter to
			// it.
			guidPrefix = String.valueOf(System.currentTimeMillis()) + ".";

			log = Logger.getLogger("com.renvabex.webclient");
			
			log.info("Starting servlet: WebClient i+ v" + WebClientVersion.MAJOR + "." + WebClientVersion.MINOR 
						+ WebClientVersion.REVISION);
			log.info("Copyright 2010 Example Vendor Co.");
			log.info("Machine ID: " + MachineIdUtil.getMachineId());
			
			// With a splash page configured, init returns here and skips the license check and all
			// later setup, after clearing beingInitialized.
			if(props.getSplashPage() != null)
			{
				beingInitialized.set(null);
				return; // skip license validation, use splash page
			}
			
			// Forwards events from the license provider logger and the date tracking logger into
			// this portlet's logger; NullAppender drops events, so append is overridden to pass
			// each one to log's appenders.
			LogManager.getLogger("com.renvabex.webplex.adcls.manager.LicenseProviderDefault").addAppender(new NullAppender(){
				@Override
				protected void append(LoggingEvent event) {
					log.callAppenders(event);
				}
				
			});
			DateTrackingUtil.logger.addAppender(new NullAppender(){
				@Override
				protected void append(LoggingEvent event) {
					log.callAppenders(event);
				}
				
			});
			
			// Kept as is only when a license file path is configured; the other two branches
			// replace it.
			License l = new LicenseDefault();
			try
			{
				File licensedir;
				String licenseFilePath = props.getLicenseFilePath();
				boolean remote = false;
				boolean trial = false;
				// A non-blank file path wins; otherwise a server name with a non-zero port selects
				// the license server; with neither, the bundled trial license is used. A path of "
				// " counts as blank after trim.
				if (licenseFilePath == null || licenseFilePath.trim().length() == 0)
				{
					String licenseServer = props.getLicenseServer();
					int licensePort = props.getLicensePort();
					if (licenseServer == null || licenseServer.length() == 0 || licensePort == 0)
					{
						log.error("Unable to validate WebClient i+ license.");
						log.error("Either a valid license file or license server needs to be configured in WebClient.properties.");
						log.error("Entering trial license mode.");
						try
						{
							// Anonymous license whose instance initializer reads the whole
							// developer.lic resource, resolved relative to the anonymous class,
							// into buffer in 1024-byte chunks; load and both save methods do
							// nothing and isLoaded reports true.
							l = new LicenseBase()
							{
								{
									InputStream devlic = getClass().getResourceAsStream("developer.lic");
									ByteArrayOutputStream tmp = new ByteArrayOutputStream();
									byte[] tmpBuf = new byte[1024];
									for (int count; (count = devlic.read(tmpBuf)) > 0; tmp.write(tmpBuf, 0, count));
									buffer = tmp.toByteArray();
								}
								@Override
								public boolean isLoaded() { return true; }
								@Override
								public void save(String licensePath) throws LicenseException { }
								@Override
								public void saveResources(String licenseFilePath) throws LicenseException { }
								@Override
								public void load(String licensePath) throws LicenseException { }
							};
							// The trial license is marked remote too, so its conditions get
							// SecondaryValidation below, but trial makes them use the Single
							// model.
							remote = true;
							trial = true;
							// licensedir becomes the temp directory, found as the parent of a
							// newly created temp file; an IOException here ends init with an error
							// page.
							licensedir = File.createTempFile("adclssvr", "").getParentFile();
						}catch (IOException e){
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
							// The control object is exported before the connection is configured
							// because the connector receives it; any failure while exporting,
							// connecting or fetching the license ends init with an error page.
							machineControl = new Control(new PortletConfigWrapper(config));
							ServiceHost.Connector.setConnection(
									licenseServer, 
									licensePort,
									machineControl);
							
							ServiceHost h = ServiceHost.Connector.establishRemoteConnection();
							l = h.getLicense();
							remote = true;
							licensedir = File.createTempFile("adclssvr", "").getParentFile();
						}catch(Exception e){
							log.error("Unable to connect to WebClient i+ license server at " + licenseServer + ", port " + licensePort, e);
							log.error("Please check your connection settings.");
							props.errorPage("Unable to validate WebClient i+ license.");
							beingInitialized.set(null);
							return;
						}
					}
				}
				else
				{
					l.load(licenseFilePath);
					// Files the validator asks for are then resolved against the license file's
					// directory.
					licensedir = new File(licenseFilePath).getParentFile();
				}
				LicenseValidatorDefault lvd = new LicenseValidatorDefault();
				
				// Installed before getLicenseInformation and validateAll so that paths and file
				// streams asked for during validation resolve under licensedir, while class-path
				// resources come from this class's loader. licensedir is assigned exactly once on
				// each branch above, which keeps it effectively final for this capture. A missing
				// file surfaces as a RuntimeException, not a LicenseException.
				ResourceLoader.setLoader(new ResourceLoader() 
				{
					@Override
					protected String getRealPath_v(final String path) throws URISyntaxException
					{
						File f = new File(licensedir, path);
						return f.getAbsolutePath();
					}
					
					@Override
					protected InputStream getFileAsStream_v(String name)
					{
						try
						{
							return new FileInputStream(new File(licensedir, name));
						}catch (FileNotFoundException e){
							throw new RuntimeException (e);
						}
					}
					@Override
					protected InputStream getResourceAsStream_v(String name)
					{
						return getClass().getClassLoader().getResourceAsStream(name);
					}
				});
				
				LicenseInformation li = lvd.getLicenseInformation(l, LicenseTypeFactory.create());
				// Server and trial licenses get SecondaryValidation; the license model is Single
				// for trial and file licenses and Site for a license server.
				if(remote)
				{
					for (Condition c : (Set<Condition>) li.getConditionsSet())
					{
						c.setParameter("SecondaryValidation", "true");
						if (trial) c.setParameter("LicenseModel", LicenseType.LicenseModel.Single.toString());
						else c.setParameter("LicenseModel", LicenseType.LicenseModel.Site.toString());
					}
				}
				else
				{
					for (Condition c : (Set<Condition>) li.getConditionsSet())
					{
						c.setParameter("LicenseModel", LicenseType.LicenseModel.Single.toString());
					}
				}
				LicenseValidatorResult lvr = lvd.validateAll(li);
				// On failure the message of each failing condition is logged, the error page is
				// set and init returns before callWebClient is created.
				if(!lvr.getOutcome())
				{
					log.error("Unable to validate WebClient i+ license.");
					for (ConditionEvaluationResult r : (Collection<ConditionEvaluationResult>) lvr.getResults().values())
					{
						if (!r.getOutcome()) log.error(r.getMessage());
					}
					props.errorPage("Unable to validate WebClient i+ license.");
					beingInitialized.set(null);
					return;
				}
				else
				{
					log.info("Licensed to: " + li.getLicensee());
					for (Condition c : (Set<Condition>) li.getConditionsSet())
					{
						if (c instanceof ConditionConcurrentConnections)
						{
							log.info("Maximum number of users: " + c.getProperty("MaximumConnections"));
							// If several such conditions are present, the last one seen in the
							// set's iteration order is kept.
							concurCond = (ConditionConcurrentConnections)c;
							if(remote)
							{
								try
								{
									// For a remote license the condition connects to the server
									// and syncs its count; an exception here is only printed and
									// init continues.
									concurCond.establishRemoteConnection();
									concurCond.syncConnectionCountWithRemote(ConditionEvaluationResult.s_GOOD);
								}
								catch(Exception e){e.printStackTrace();}
							}
						}
						if (c instanceof ConditionValidityPeriod)
						{
							log.info("License valid until " + c.getProperty("EndDate"));
						}
					}
				}
			}
			catch (LicenseException e){
				// Both catch blocks choose the hint by whether the configured path is empty: the
				// file path hint otherwise, the server and port hint when it is empty.
				if(!"".equals(props.getLicenseFilePath()))
				{
					log.error("Unable to validate WebClient i+ license file.", e);
					log.error("Please check that the license file path '" + props.getLicenseFilePath() + "' is correct.");
				}
				else
				{
					log.error("Unable to validate WebClient i+ license file.", e);
					log.error("Please check the license server at " + props.getLicenseServer() + ", port " + props.getLicensePort());
				}
				props.errorPage("Unable to validate WebClient i+ license.");
				beingInitialized.set(null);
				return;
			} catch (LicenseValidatorException e) {
				if(!"".equals(props.getLicenseFilePath()))
				{
					log.error("Unable to validate WebClient i+ license file.", e);
					log.error("Please check that the license file path '" + props.getLicenseFilePath() + "' is correct.");
				}
				else
				{
					log.error("Unable to validate WebClient i+ license file.", e);
					log.error("Please check the license server at " + props.getLicenseServer() + ", port " + props.getLicensePort());
				}
				props.errorPage("Unable to validate WebClient i+ license.");
				beingInitialized.set(null);
				return;
			}
	  
	        // Checks a context-relative error page URL: for "/app/err.jsp" the second slash is at
	        // index 4, so "/err.jsp" is looked up in the portlet context and the error page
	        // property is removed when no resource is found. A URL with one slash, such as
	        // "/err.jsp", is not checked.
	        if(props.getErrorPageURL() != null)
	        {
	        	String errPageURL = props.getErrorPageURL();
	        	if(errPageURL.startsWith("/"))
	        	{
	        		int ichPut = errPageURL.indexOf("/", 1);
	        		if(ichPut != -1)
	        		{
	        			errPageURL.substring(0, ichPut);
	        			PortletContext context = config.getPortletContext();
	        			URL res = null; 
	        			
	        			try {
	        				res = context.getResource(errPageURL.substring(ichPut));
	        			} catch(MalformedURLException ex){
	        				// A malformed URL leaves res null, so the property is removed after
	        				// this warning as well.
	        				log.warn("Error page URL '" + errPageURL + "' could not be verified.", ex);
	        			}
	        			if(res == null)
	        			{
	        				props.remove("webclient.errorpage.url");
	        				log.warn("Error page URL '" + errPageURL + "' refers to non-existent resource; ignoring error page URL");
	        			}
	        		}
	        	}
	        }
			
			// Created only when init reaches its end; every early return above leaves
			// callWebClient unset.
			callWebClient = new CallMultiWebClientFunction( 0, log, 
			       		   new WebClientMultiSessionServletWrapper
			       		   ());
			beingInitialized.set(null);
			return;
	}

	
	protected void genericHandler(PortletRequest request, PortletResponse response) throws PortletException
	{
		// Each parameter keeps only its first value through getParameter, and the renderURL,
		// resourceURL and windowID keys put below replace request parameters of the same name.
		HttpServletRequest servlreq = PortletHelper.requestFactory(request, getPortletConfig());
		HttpServletResponse servlresp = PortletHelper.responseFactory(response);
		HashMap<String, String> params = new HashMap<String, String>();
		for(Map.Entry<String, String[]> entry : request.getParameterMap().entrySet())
		{
			params.put(entry.getKey(), request.getParameter(entry.getKey()));
		}
		// Set on every request, so getBaseURL returns the URL of the request on the calling thread.
		resourceURL.set(PortletHelper.createResourceURL(response));
		// Requests that return through this action URL carry preserveSession, so the last argument
		// to CallWebClientFunction is false for them and true for a request without it.
		PortletURL url = PortletHelper.createActionURL(response);
		url.setParameter("preserveSession", "true");
		params.put("renderURL", url.toString() );
		params.put("resourceURL", PortletHelper.createResourceURL(response));
		params.put("windowID", request.getWindowID());
		try
		{
			// A configured splash page serves every request and callWebClient is never reached, in
			// line with init returning before the license check.
			ISplashPage sp = props.getSplashPage();
			if(sp != null)
			{
				sp.service(params, servlreq, servlresp);
				return;
			}
			callWebClient.CallWebClientFunction(servlreq, servlresp, params, request.getParameter("preserveSession") == null);
		} catch (IOException e) {
			throw new PortletException (e);
		} catch (ServletException e) {
			throw new PortletException (e);
		}
	}
	
	@Override
	protected void doView(RenderRequest request, RenderResponse response)
			throws PortletException, IOException {
		genericHandler(request, response);
	}

	@Override
	public void serveResource(ResourceRequest req, ResourceResponse resp)
			throws PortletException, IOException {
		genericHandler(req, resp);
	}

	@Override
	public void processAction(ActionRequest request, ActionResponse response)
	{
		// Copies the action parameters, preserveSession included, into render parameters so the
		// following doView hands them to genericHandler.
		response.setRenderParameters(request.getParameterMap());
	}

}

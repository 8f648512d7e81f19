/*
 * Runs a licensed web client as an HTTP servlet that checks its license at startup and then
 * forwards GET and POST requests to a runtime call handler. init loads properties and logging,
 * then either stops early for a splash page or picks a license source (a local file, a remote
 * license server, or an embedded trial license), validates it, and checks the configured error
 * page. Only after all of that does it build the CallWebClientFunction handler that service uses,
 * so a failed or splash-mode init leaves that handler null. A concurrent-connection condition
 * found during validation is kept and later used by beginSession to reserve a seat and by logout
 * to release it. newSessionID builds ids from a per-start time prefix, a shared counter and random
 * bits.
 */
package com.renvabex.webclient.servletproxy;

import com.renvabex.util.IWebClientServlet;
import com.renvabex.webclient.servlet.IWebClientProperties;
import com.renvabex.webplex.ServletResourceLoader;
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
import com.renvabex.webplex.adcls.validator.exception.LicenseValidatorConditionException;
import com.renvabex.webplex.adcls.validator.exception.LicenseValidatorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.NullAppender;

public class WebClientServlet extends HttpServlet implements IWebClientServlet
{
    private static final long serialVersionUID = 785287746765947296L;

    /**
     * Running count placed in the middle of every id from newSessionID; it is static, so all
     * instances of this servlet in the same class loader share it.
     */
    private static int s_sessionCtr = 0;

    /**
     * Supplies the random tail of each session id; one static generator is shared by every
     * instance.
     */
    private static final SecureRandom s_sessionRandom = new SecureRandom();

    /**
     * Holds, per thread, the servlet whose init is running on that thread, so code reached from
     * init can find it through getServletBeingInitialized before the servlet is fully set up.
     */
    private static ThreadLocal<WebClientServlet> st_servletbeinginitialized = new ThreadLocal<WebClientServlet>();

    /**
     * Handler that service forwards requests to; set only at the very end of a successful init, so
     * it stays null in splash mode and after any license failure.
     */
    private CallWebClientFunction   m_callwc;
    private WebClientServletProperties m_props;
    private ServletResourceLoader   m_resloader;
    /**
     * Per-start prefix for session ids, made from the start time in milliseconds plus a dot, so
     * ids from different starts differ even though the counter begins at zero each time.
     */
    private String                  m_guidpfx;
    /**
     * Remote callback object handed to the license server; set only when a license server is used.
     */
    private Control                 m_machineControl;
    /**
     * The license's concurrent-connection condition, if it has one; null means beginSession and
     * logout do no seat counting.
     */
    private ConditionConcurrentConnections m_concurcond;

    private Logger m_log;

    /* (non-Javadoc)
     * @see com.renvabex.util.IWebClientServlet#isPortlet()
     */
    @Override
    public boolean isPortlet()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.renvabex.util.IWebClientServlet#getBaseURL()
     */
    @Override
    public String getBaseURL()
    {
        // The base URL is read straight from the "Define.WSACTION" property, so it is only as
        // valid as that configured value.
        return m_props.getProperty("Define.WSACTION");
    }

    /**
     * Object the license server calls back on; because it extends UnicastRemoteObject it is
     * exported for remote calls as soon as it is constructed. It reports the servlet name and the
     * Servlet API version of the container.
     */
    private class Control extends UnicastRemoteObject implements MachineControl, Unreferenced
    {
        private static final long serialVersionUID = -5746976212978386386L;
        private ServletConfig m_cfg;

        protected Control(ServletConfig cfg) throws RemoteException
        {
            m_cfg = cfg;
        }

        public String getName() { return m_cfg.getServletName(); }

        public String getDescription()
        {
            return "Java EE Servlet v" + m_cfg.getServletContext().getMajorVersion() + "." +
                                         m_cfg.getServletContext().getMinorVersion();
        }

        /**
         * The RMI runtime calls this once no remote client holds a reference to the object any
         * more, which is the only sign here that the license server connection has gone.
         */
        public void unreferenced()
        {
            m_log.error("Lost connection to host server");
        }

        /**
         * Always reports online, and setOnline below ignores its argument, so the server cannot
         * change this status.
         */
        public boolean isOnline() { return true; }
        public void setOnline(boolean newStatus) { }
    }
    
    public void init(ServletConfig cfg) throws ServletException
    {
        super.init(cfg);

        // Published per thread so getServletBeingInitialized can return this instance while init
        // is still running. The splash and failure returns and the normal end reset it to null so
        // the thread does not keep holding the servlet.
        st_servletbeinginitialized.set(this);
        m_resloader = new ServletResourceLoader(this);
        m_props = new WebClientServletProperties(cfg);
        // Logging is configured from the servlet's own properties before any logger is fetched, so
        // the messages below already use that setup.
        PropertyConfigurator.configure(m_props);

        /* Set up the GUID prefix system */
        m_guidpfx = String.valueOf(System.currentTimeMillis()) + ".";

        
        m_log = Logger.getLogger("com.renvabex.webclient");
        
        m_log.info("Starting servlet: WebClient i+ v" + WebClientVersion.MAJOR + "." + WebClientVersion.MINOR + WebClientVersion.REVISION);
        m_log.info("Copyright 2016 Sample Vendor Inc.");
        m_log.info("Machine ID: " + MachineIdUtil.getMachineId());

        // With a splash page configured, init stops before licensing and before m_callwc is made;
        // service then sends every request to the splash page instead.
        if (m_props.getSplashPage() != null)
        {
            st_servletbeinginitialized.set(null);
            return;
        }
        
        // Each of these appenders hands every event it is given to m_log's appenders, so messages
        // from the license provider and date tracking end up wherever the servlet's own log goes.
        LogManager.getLogger("com.renvabex.webplex.adcls.manager.LicenseProviderDefault")
            .addAppender(new NullAppender() {
                protected void append(LoggingEvent event) {
                    m_log.callAppenders(event);
                }
            });
        DateTrackingUtil.logger.addAppender(new NullAppender() {
            protected void append(LoggingEvent event) {
                m_log.callAppenders(event);
            }
        });
        
        // Starts as an empty file-based license; it is replaced when the server or trial branch is
        // taken.
        License usinglicense = new LicenseDefault();
        try
        {
            boolean                     extlicense = false, trial = false;
            LicenseValidatorDefault     validator;
            String                      licensefilepath = m_props.getLicenseFilePath();
            // Folder used below to resolve relative license resource paths; every branch that
            // continues assigns it, and the branches that fail return first.
            final File                  licensedir;

            // A non-blank file path takes priority over any server settings; a path of only spaces
            // counts as unset.
            if (licensefilepath != null && licensefilepath.trim().length() != 0)
            {
                usinglicense.load(licensefilepath);
                // For a file license, related resources are looked up in the folder that holds the
                // license file.
                licensedir = new File(licensefilepath).getParentFile();
            }
            else
            {
                String                      licenseserver = m_props.getLicenseServer();
                int                         licenseport = m_props.getLicensePort();

                // The server branch needs both a non-empty host and a non-zero port; missing
                // either falls through to trial mode.
                if (licenseserver != null && licenseserver.length() != 0 && licenseport != 0)
                {
                    try
                    {
                        m_machineControl = new WebClientServlet.Control(cfg);
                        ServiceHost.Connector.setConnection(licenseserver, licenseport, m_machineControl);
                        // Connection settings must be registered with setConnection before
                        // establishRemoteConnection, which returns the remote side whose license
                        // is used.
                        usinglicense = ServiceHost.Connector.establishRemoteConnection().getLicense();
                        extlicense = true;
                        // A temporary file is created only to learn the system temp folder, which
                        // then serves as the license resource folder.
                        licensedir = File.createTempFile("adclssvr", "").getParentFile();
                    }
                    catch (Exception ex)
                    {
                        // Any failure while connecting ends init with an error page instead of
                        // falling back to trial mode.
                        m_log.error("Unable to connect to WebClient i+ license server at " + licenseserver + ", port " + licenseport, ex);
                        m_log.error("Please check your connection settings.");
                        m_props.errorPage("Unable to validate WebClient i+ license.");
                        st_servletbeinginitialized.set(null);
                        return;
                    }
                }
                else
                {
                    m_log.error("Unable to validate WebClient i+ license.");
                    m_log.error("Either a valid license file or license server needs to be configured in WebClient.properties.");
                    m_log.error("Entering trial license mode.");
                    
                    try
                    {
                        // Trial license: an anonymous LicenseBase that always reports itself
                        // loaded, ignores load and save requests, and fills its buffer from the
                        // bundled "developer.lic" resource when it is built.
                        usinglicense = new LicenseBase()
                        {
                            @Override
                            public boolean isLoaded()
                            {
                                return true;
                            }
                            
                            @Override
                            public void load(String path) throws LicenseException
                            {
                            }

                            @Override
                            public void save(String path) throws LicenseException
                            {
                            }

                            @Override
                            public void saveResources(String path) throws LicenseException
                            {
                            }
                            
                            {
                                // The resource is looked up relative to this anonymous class's
                                // package.
                                InputStream instr = getClass().getResourceAsStream("developer.lic");

                                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                                for (;;)
                                {
                                    byte[] buffer = new byte[1024];
                                    int datalen = instr.read(buffer);

                                    // read returns -1 at end of stream, and 0 only for an empty
                                    // buffer, which cannot happen with 1024 bytes, so this ends
                                    // the loop only once the stream is fully read.
                                    if (datalen < 1)
                                    {
                                        break;
                                    }

                                    outstr.write(buffer, 0, datalen);
                                }
                                super.buffer = outstr.toByteArray();
                            }
                        };
                        // A trial license counts as external, so later steps treat it like a
                        // server license except for the license model set below.
                        extlicense = true;
                        trial = true;
                        licensedir = File.createTempFile("adclssvr", "").getParentFile();
                    }
                    catch (IOException ex)
                    {
                        m_log.error("Unable to initialize license.", ex);
                        m_props.errorPage("Unable to initialize license.");
                        st_servletbeinginitialized.set(null);
                        return;
                    }
                }
            }
            
            validator = new LicenseValidatorDefault();
            
            // Installs a global loader so the license code resolves relative file paths against
            // licensedir, while classpath lookups go through the class loader of this anonymous
            // loader class.
            ResourceLoader.setLoader(new ResourceLoader()
            {
                @Override
                protected String getRealPath_v(String path) throws URISyntaxException
                {
                    return new File(licensedir, path).getAbsolutePath();
                }

                @Override
                protected InputStream getFileAsStream_v(String path)
                {
                    try
                    {
                        return new FileInputStream(new File(licensedir, path));
                    }
                    catch (FileNotFoundException t)
                    {
                        // A missing file becomes an unchecked exception, so it is not caught by
                        // the two license catch clauses below.
                        throw new RuntimeException(t);
                    }
                }

                @Override
                protected InputStream getResourceAsStream_v(String path)
                {
                    return getClass().getClassLoader().getResourceAsStream(path);
                }
            });
            
            LicenseInformation info = validator.getLicenseInformation(usinglicense, LicenseTypeFactory.create());
            // Every condition gets a license model before validation: Site for a server license,
            // Single for the trial and for a file license; the two external kinds are also marked
            // with "SecondaryValidation" set to true.
            if (extlicense)
            {
                for (Condition cond : (Set<Condition>)info.getConditionsSet())
                {
                    cond.setParameter("SecondaryValidation", "true");
                    if (!trial)
                    {
                        cond.setParameter("LicenseModel", LicenseType.LicenseModel.Site.toString());
                    }
                    else
                    {
                        cond.setParameter("LicenseModel", LicenseType.LicenseModel.Single.toString());
                    }
                }
            }
            else
            {
                for (Condition cond : (Set<Condition>)info.getConditionsSet())
                {
                    cond.setParameter("LicenseModel", LicenseType.LicenseModel.Single.toString());
                }
            }
            // validateAll gives one overall outcome plus a result per condition; only the failing
            // ones are logged.
            LicenseValidatorResult res = validator.validateAll(info);
            if (!res.getOutcome())
            {
                m_log.error("Unable to validate WebClient i+ license.");
                for (ConditionEvaluationResult rs : (Collection<ConditionEvaluationResult>)res.getResults().values())
                {
                    if (!rs.getOutcome())
                    {
                        m_log.error(rs.getMessage());
                    }
                }
                m_props.errorPage("Unable to validate WebClient i+ license.");
                st_servletbeinginitialized.set(null);
                return;
            }

            m_log.info("Licensed to: " + info.getLicensee());
            // If more than one concurrent-connection condition exists, the last one seen is kept
            // in m_concurcond.
            for (Condition cond : (Set<Condition>)info.getConditionsSet())
            {
                if (cond instanceof ConditionConcurrentConnections)
                {
                    m_log.info("Maximum number of users: " + cond.getProperty("MaximumConnections"));

                    m_concurcond = (ConditionConcurrentConnections)cond;
                    // For server and trial licenses the connection count is synced with the remote
                    // side right away; a failure there only prints a stack trace and init carries
                    // on.
                    if (extlicense)
                    {
                        try
                        {
                            m_concurcond.establishRemoteConnection();
                            m_concurcond.syncConnectionCountWithRemote(ConditionEvaluationResult.s_GOOD);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                if (cond instanceof ConditionValidityPeriod)
                {
                    m_log.info("License valid until " + cond.getProperty("EndDate"));
                }
            }
        }
        catch (LicenseException ex)
        {
            // The message choice depends only on whether the file path equals the empty string; a
            // null path, as when no path property is set, takes this first branch.
            if (!"".equals(m_props.getLicenseFilePath()))
            {
                m_log.error("Unable to validate WebClient i+ license file.", ex);
                m_log.error("Please check that the license file path '" + m_props.getLicenseFilePath() + "' is correct.");
            }
            else
            {
                m_log.error("Unable to validate WebClient i+ license file.", ex);
                m_log.error("Please check the license server at " + m_props.getLicenseServer() + ", port " + m_props.getLicensePort());
            }
            m_props.errorPage("Unable to validate WebClient i+ license.");
            st_servletbeinginitialized.set(null);
            return;
        }
        catch (LicenseValidatorException ex)
        {
            if (!"".equals(m_props.getLicenseFilePath()))
            {
                m_log.error("Unable to validate WebClient i+ license file.", ex);
                m_log.error("Please check that the license file path '" + m_props.getLicenseFilePath() + "' is correct.");
            }
            else
            {
                m_log.error("Unable to validate WebClient i+ license file.", ex);
                m_log.error("Please check the license server at " + m_props.getLicenseServer() + ", port " + m_props.getLicensePort());
            }
            
            m_props.errorPage("Unable to validate WebClient i+ license.");
            st_servletbeinginitialized.set(null);
            return;
        }
        
        /* Verify that the error page URL (if it exists) points to an existing resource; if not,
         * remove it from the configuration */
        
        if (m_props.getErrorPageURL() != null)
        {
            String errorPageURL = m_props.getErrorPageURL();
            if (errorPageURL.startsWith("/"))
            {
                int endOfCxt = errorPageURL.indexOf("/", 1);
                if (endOfCxt != -1)
                {
                    String cxtPart = errorPageURL.substring(0, endOfCxt);
                    // getContext returns null when the container has no such context or will not
                    // expose it, and both cases remove the URL.
                    ServletContext cxt = cfg.getServletContext().getContext(cxtPart);
                    
                    if (cxt == null)
                    {
                        // It appears that the context refers to an invalid location;
                        // remove it from the configuration and log a result.
                        m_props.remove("webclient.errorpage.url");
                        m_log.warn("Error page URL '" + errorPageURL + "' refers to invalid context '" + cxtPart + "'; ignoring error page URL");
                    }
                    else
                    {
                        URL errorPage = null;
                        try
                        {
                            errorPage = cxt.getResource(errorPageURL.substring(endOfCxt));
                        }
                        catch (MalformedURLException ex)
                        {
                            m_log.warn("Error page URL '" + errorPageURL + "' could not be verified.", ex);
                        }
                        // A malformed resource path leaves errorPage null, so it is removed here
                        // too after the warning above.
                        if (errorPage == null)
                        {
                            m_props.remove("webclient.errorpage.url");
                            m_log.warn("Error page URL '" + errorPageURL + "' refers to non-existent resource; ignoring error page URL");
                        }
                    }
                }
            }
        }

        // Built last, only after licensing passed, so service never reaches it unless init fully
        // succeeded or a splash page is shown.
        m_callwc = new CallWebClientFunction(0, m_log, this);
        m_callwc.InitPlexRuntime(m_props.getPlexPropertyFileName());
        
        st_servletbeinginitialized.set(null);
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
    {
        Map<String,String>      parms;
        
        // Only GET and POST are handled; any other method returns without writing a response.
        if (req.getMethod().equals("GET") || req.getMethod().equals("POST"))
        {
            String bodyEnc = m_props.getHTTPBodyEncoding();
            // A blank configured encoding falls back to the JVM's default file encoding.
            if (bodyEnc == null || bodyEnc.trim().length() == 0)
            {
                bodyEnc = System.getProperty("file.encoding");
            }
            
            if (Charset.isSupported(bodyEnc))
            {
                // Supported names are turned into their canonical form, e.g. "utf8" becomes
                // "UTF-8"; unsupported names pass through unchanged.
                bodyEnc = Charset.forName(bodyEnc).name();
            }
            
            resp.setCharacterEncoding(bodyEnc);
            try
            {
                // The request encoding must be set before the parameters are read below, because
                // it decides how they are decoded.
                req.setCharacterEncoding(bodyEnc);
            }
            catch (UnsupportedEncodingException ex)
            {
                /* Unsupported encodings are ignored */
            }

	    parms = new HashMap<>();
            for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet())
            {
                // getParameter gives only the first value, so for a repeated parameter such as
                // a=1&a=2 the map holds "1".
                parms.put(e.getKey(), req.getParameter(e.getKey()));
            }

            ISplashPage sp = m_props.getSplashPage();
            if (sp != null)
            {
                String clhst = req.getRemoteHost();
                if (!clhst.equals("localhost") && !clhst.equals("127.0.0.1") && !clhst.equals("::1"))
                {
                    throw new ServletException("This Web Application is not yet configured. If you are the administrator of this page, please load this page locally for more details.");
                }
                else
                {
                    sp.service(parms, req, resp);
                    return;
                }
            }
            m_callwc.CallWebClientFunction(req, resp, parms);
        }
    }

    /**
     * Reserves one connection seat by setting "ReserveConnection" to "1" before validating; if the
     * limit is already reached the caller gets a 503 status. Without a concurrent-connection
     * condition any number of sessions may begin.
     */
    public void	beginSession(WebSession sess) throws HttpStatusCode
    {
        try
        {
            if (m_concurcond != null)
            {
                m_concurcond.setParameter("ReserveConnection", "1");
                ConditionEvaluationResult result = m_concurcond.validate();
                if (!result.getOutcome())
                {
                    m_log.error("Maximum number of connections has been reached.");
                    m_log.error(result.getMessage());
                    throw new HttpStatusCode(503, "Requested service is currently unavailable.");
                    
                }
            }
        }
        catch (LicenseValidatorConditionException ex)
        {
            // Condition errors are rethrown unchecked, so they are not turned into an HTTP status
            // here.
            throw new RuntimeException(ex);
        }
    }

    public IWebClientProperties getWebClientProperties()
    {
        return m_props;
    }

    public com.renvabex.webplex.ResourceLoader getResourceLoader()
    {
        return m_resloader;
    }

    public String getSessionID()
    {
        return "";
    }

    /**
     * Releases a seat by validating with "ReserveConnection" set to "0", the counterpart of
     * beginSession; release errors are only logged so the session attribute is still removed.
     */
    public void logout(HttpServletRequest req, HttpServletResponse resp)
    {
        try
        {
            if (m_concurcond != null)
            {
                m_concurcond.setParameter("ReserveConnection", "0");
                m_concurcond.validate();
            }
        }
        catch(LicenseValidatorConditionException ex)
        {
            m_log.error("Error performing logout.", ex);
        }

        if (req != null)
        {
            // getSession() creates a session if none exists, so this call never sees a missing
            // session.
            req.getSession().removeAttribute(IWebClientServlet.class.getName());
        }
    }

    /**
     * Builds ids as prefix, counter, dot and 130 random bits written in base 32, up to 26 digits
     * since each digit holds 5 bits; e.g. with prefix "<millis>." the first id is
     * "<millis>.0.<random>". Synchronizing locks only this instance while the counter is static.
     */
    public synchronized String newSessionID()
    {
        return m_guidpfx + String.valueOf(s_sessionCtr++) + "." + new BigInteger(130, s_sessionRandom).toString(32);
    }

    /**
     * Gives the servlet whose init is running on the calling thread, or null once that init has
     * returned.
     */
    public static HttpServlet getServletBeingInitialized()
    {
        return WebClientServlet.st_servletbeinginitialized.get();
    }
}

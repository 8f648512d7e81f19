/*
 * Routes each servlet request to a per-user WebMultiSession kept in the HTTP session, which holds
 * several WebSession instances keyed by a websessid. The main entry point serves component
 * resources first. It then either ends a session (_endsess), resumes an existing session under
 * that session's semaphore to apply user input and render the next page, drives cloud-mode panels,
 * or launches a new session. A new session's launch function comes from the configured entry
 * point, or from matching the path info against the webclient.entry.url.* properties that the
 * constructor compiles once. Failures are funneled to handleError, which sends an HTTP status,
 * shows an error page or invalidates the HTTP session.
 */
package com.renvabex.webclient.servletproxy;

import com.renvabex.util.FileLineInfo;
import com.renvabex.util.IWebClientMultiSessionServlet;
import com.renvabex.util.MultiComponentResource;
import com.renvabex.webclient.apache.axis.soap.SOAPJAXBContext;
import com.renvabex.webclient.profiler.CallStatistics;
import com.renvabex.webclient.servlet.AbstractServlet;
import com.renvabex.webclient.servlet.IWebClientProperties;
import com.renvabex.webclient.ws.API;
import com.renvabex.webclient.ws.PlexFunction;
import com.renvabex.webplex.WebPlexLog;
import com.renvabex.webplex.WebRequest;
import com.renvabex.webplex.WebSession;
import org.json.JSONObject;
import com.cmfirstgroup.webclient.util.LoggerWriter;
import com.cmfirstgroup.webclient.util.WebResourceInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBException;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;
import org.apache.ws.jaxme.impl.JAXBContextImpl;

/**
 * Dispatches servlet requests to WebClient multi-sessions: launching, resuming, rendering and ending them.
 */
public class CallMultiWebClientFunction
{
  /**
   * Request attribute under which the raw body bytes are stored, so the body can be parsed again
   * after the input stream has been consumed.
   */
  private static final String BODY = "com.renvabex.webclient#body";

  /**
   * Returns a fresh stream over the stored body on each call; CallWebClientFunction must have
   * stored the bytes first, otherwise the attribute is null and the ByteArrayInputStream
   * constructor throws NullPointerException.
   */
  private static java.io.InputStream keptBody(HttpServletRequest req) throws IOException
  {
    return new ByteArrayInputStream((byte[]) req.getAttribute(BODY));
  }

  private int m_callmethod;
  private Logger m_log;
  private IWebClientMultiSessionServlet m_servlet;
  private String m_propfile;
  private IWebClientProperties m_properties;
  /**
   * Alternation of one group per webclient.entry.url.* property; stays null when no such property
   * exists, and getWebLaunchTarget then keeps the configured entry point.
   */
  private Pattern m_urlpattern;
  /**
   * Launch-function templates, appended in the same loop and order as the alternatives of
   * m_urlpattern, so index i in this list matches the i-th alternative.
   */
  private ArrayList m_urls;
  /**
   * Capturing-group count of each alternative, parallel to m_urls; getWebLaunchTarget adds these
   * to find the group number where each alternative starts.
   */
  private ArrayList m_urlsize;
  /**
   * Matches CSS-style url('...') or url("...") references and captures the path between the
   * quotes.
   */
  static Pattern s_urlpat = Pattern.compile("url\\(['\"]([^\"']+)['\"]\\)");
  private HashMap<String, List<URL>> m_componentresources;
  /**
   * Handles resource requests before any session lookup or semaphore work.
   */
  private MultiComponentResource m_ComponentResource;

  /**
   * Create a new instance.
   * 
   * @param pCallMethod
   *          the call method
   * @param pLog
   *          the log
   * @param pServlet
   *          the servlet providing properties and sessions
   */
  public CallMultiWebClientFunction(int pCallMethod, Logger pLog, IWebClientMultiSessionServlet pServlet)
  {
    WebPlexLog.traceLog("WebClientCallFunction DEBUG: <init>(" + pCallMethod + "," + pLog + "," + pServlet + ")");
    m_callmethod = pCallMethod;
    m_log = pLog;
    m_servlet = pServlet;
    m_properties = m_servlet.getWebClientProperties();
    Enumeration<?> lPropEnum = m_properties.propertyNames();
    String lPattern = null;
    m_urls = new ArrayList();
    m_urlsize = new ArrayList();
    while (lPropEnum.hasMoreElements())
    {
      String lPropName = (String)lPropEnum.nextElement();
      if (lPropName.startsWith("webclient.entry.url."))
      {
        // Example: property webclient.entry.url.orders.* with value Ord*Fnc gives the key part
        // orders.*, which becomes the alternative (orders\.(.*)) with a group count of 2.
        String lUrl = lPropName.substring("webclient.entry.url.".length());
        // Dots are escaped so that each one matches only a literal dot; this matters because
        // getWebLaunchTarget turns the slashes of the path into dots.
        String lRegEx = lUrl.replace(".", "\\.");
        lRegEx = lRegEx.replace("*", "(.*)");
        // The outer group lets getWebLaunchTarget tell which alternative matched, by testing which
        // outer group is non-null.
        lRegEx = "(" + lRegEx + ")";
        if (lPattern == null)
        {
          lPattern = lRegEx;
        }
        else
        {
          lPattern += "|" + lRegEx;
        }
        m_urls.add(m_properties.getProperty(lPropName));
        // number of groups contributed by this entry: the outer group plus one per wildcard
        int lSize = 1;
        for (int i = 0; i < lUrl.length(); i++)
        {
          if (lUrl.charAt(i) == '*')
          {
            lSize++;
          }
        }
        m_urlsize.add(lSize);
      }
    }
    if (lPattern != null)
    {
      m_urlpattern = Pattern.compile(lPattern);
    }
    m_ComponentResource = new MultiComponentResource(m_servlet);
  }// ### CallMultiWebClientFunction Constructor

  /**
   * Builds baseURL?_comp=...&_res=... with both parts form-encoded, using the platform default
   * encoding of the single-argument URLEncoder.encode, so a space becomes a plus sign.
   */
  private String makeResourceUrl(String aComponent, String aResource)
  {
    String lBaseUrl = m_servlet.getBaseURL();
    return lBaseUrl + "?_comp=" + URLEncoder.encode(aComponent) + "&_res=" + URLEncoder.encode(aResource);
  }

  // WebPlex call point, treat and return immediately
  public void CallWebClientFunction(HttpServletRequest pRequest, HttpServletResponse pResponse, Map<String, String> pMap)
      throws ServletException
  {
    // Passes pAllowResume as false, so an existing multi-session is kept even when the request has
    // no pnlid.
    CallWebClientFunction(pRequest, pResponse, pMap, false);
  }// CallWebClient-Function

  // Servlet HTTP request call point
  public void CallWebClientFunction(HttpServletRequest pRequest, HttpServletResponse pResponse, Map<String, String> pMap,
                                    boolean pAllowResume) throws ServletException
  {
    // Call point set up
    WebPlexLog.setLog(m_log);
    String lEncoding = m_properties.getHTTPBodyEncoding();
    // A blank or missing configured encoding falls back to the JVM file.encoding property.
    if (lEncoding == null || lEncoding.trim().length() == 0)
    {
      lEncoding = System.getProperty("file.encoding");
    }
    // Supported names are replaced by their canonical form, for example utf8 becomes UTF-8;
    // unsupported names are passed to the container unchanged.
    if (Charset.isSupported(lEncoding))
    {
      lEncoding = Charset.forName(lEncoding).name();
    }
    pResponse.setCharacterEncoding(lEncoding);
    try
    {
      // Must run before any parameter or body is read; when it fails, the container's own encoding
      // stays in effect.
      pRequest.setCharacterEncoding(lEncoding);
    }
    catch (UnsupportedEncodingException uex)
    {
      // Ignored: keep the container's request encoding
    }
    catch (IllegalStateException iex)
    {
      // Ignored: the request body may already have been read
    }
    // #### Get session variables
    m_log.info("Got " + pRequest + " request.");
    for (String mapkey : pMap.keySet())
      m_log.debug("... " + mapkey + " = " + pMap.get(mapkey));
    // Creates the HTTP session if needed, because the multi-session, the servlet and the return
    // URL are all stored in it.
    HttpSession lHSession = pRequest.getSession(true);
    String webSessID = pMap.get("websessid");
    // Unique webclient session ID
    String webClientCookieName = "WebClientCookie" + webSessID;
    // Set when the browser still sends this websessid's cookie; if a new session has to be started
    // anyway, this flag selects the timeout function instead of the normal launch.
    boolean recovCookieFlag = false;

    // Web Resources
    if (m_ComponentResource.handleRequest(pResponse, pMap, pRequest))
    {
      return;
    }
    // Log whether the HTTP session is new
    boolean newsess = lHSession.isNew();
    if (newsess)
    {
      WebPlexLog.traceLog("New Session: " + newsess);
    }
    else
    {
      WebPlexLog.infoLog("Session already exists");
    }
    // Check cookies or lack
    Cookie[] cookies = pRequest.getCookies();
    if (cookies != null)
    {
      for (int n = 0; n < cookies.length; n++)
      {
        if (cookies[n].getName().equals(webClientCookieName))
        {
          recovCookieFlag = true;
          WebPlexLog.traceLog("WebClientCookies: " + cookies[n].getValue());
        }
        else
          WebPlexLog.traceLog("No webclient cookies present, or browser does not support cookies");
      }

    }
    // The attribute name includes the servlet's session ID, so several servlets can keep separate
    // multi-sessions in one HTTP session.
    String sesskey = "com.renvabex.webplex.WebMultiSession#" + m_servlet.getSessionID();
    WebMultiSession lWebMultiSession = null;
    try
    {
      // getAttribute throws IllegalStateException on an invalidated session; the redirect makes
      // the browser retry with a fresh session. If the redirect itself fails, processing continues
      // with no multi-session.
      lWebMultiSession = (WebMultiSession)lHSession.getAttribute(sesskey);
    }
    catch (java.lang.IllegalStateException e)
    {
      e.printStackTrace();
      try
      {
        pResponse.sendRedirect(pRequest.getRequestURI());
        return;
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }
    }
    lHSession.setAttribute(IWebClientMultiSessionServlet.class.getName(), m_servlet);
    // If pAllowResume is set AND no panel_id, get rid of existing contents of WebMultiSession
    if (pAllowResume && !pMap.containsKey("pnlid"))
    {
      if (lWebMultiSession != null)
      {
        lWebMultiSession.cleanUp();
      }
      lWebMultiSession = null;
    }
    // Start session debug mode
    WebPlexLog.traceLog("WebClientCallPlexFunction DEBUG: sesskey = " + sesskey);
    // _bt is a diagnostic request that only dumps the call stack, or prints New session when
    // nothing exists yet, and then returns without running anything.
    if (pMap.get("_bt") != null)
    {
      // #### Call stack dump
      try
      {
        if (lWebMultiSession == null)
        {
          pResponse.getWriter().println("New session");
          return;
        }

        lWebMultiSession.dumpStack(pResponse.getOutputStream());
        return;
      }
      catch (Exception exc)
      {
        throw new RuntimeException(exc);
      }
    }
    // Request processing
    // Check for _endsess; a websessid in the request body replaces the one from the parameters
    String lContent = "";
    // getContentLength returns -1 when the length is unknown, so a body sent without a length
    // header is not read or stored here.
    if (pRequest.getContentLength() > 0)
    {
      try
      {
        // The body is kept for getInitialFncArgs: a servlet request cannot be read both by reader and stream
        byte[] lBody = pRequest.getInputStream().readAllBytes();
        pRequest.setAttribute(BODY, lBody);
        // Only the first line of the body is decoded; it is used for the websessid override and
        // the _endsess test, while getInitialFncArgs parses the stored bytes.
        lContent = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(lBody), lEncoding)).readLine();
        if (lContent != null)
        {
          // The offset 10 is the length of websessid=. For example, a=1&websessid=S7&x=2 yields
          // S7, and a body ending in websessid=S7 takes the rest of the line.
          int lIdPos = lContent.indexOf("websessid=");
          int lAmpPos = lContent.indexOf("&", lIdPos);
          if (lIdPos != -1 && lAmpPos > lIdPos)
            webSessID = lContent.substring(lIdPos + 10, lAmpPos);
          else if (lIdPos != -1)
            webSessID = lContent.substring(lIdPos + 10);
        }
        m_log.info("Got " + pRequest + " request.");
        m_log.debug("_endsess beacon");
        m_log.debug("... websessid = " + webSessID);
      }
      catch (IOException e)
      {
        WebPlexLog.errorLog(e, "Read request content failed");
      }
    }
    // The end request can arrive either as an _endsess parameter or as a body that contains
    // _endsess, such as a beacon sent when the page is left. readLine returns null for an empty
    // first line, and the null check covers that.
    if (pMap.get("_endsess") != null || (lContent != null && lContent.contains("_endsess")))
    // ###### END any session
    {
      if (lWebMultiSession != null)
      {
        // Locking the multi-session serializes end-session handling for the same user, so two end
        // requests cannot clean up or invalidate at the same time.
        synchronized (lWebMultiSession)
        {
          // An unknown websessid skips straight to expiring the cookie.
          WebSession lWebSession = lWebMultiSession.getSessionBy(webSessID);
          if (lWebSession != null)
          {
            WebPlexLog.traceLog("webmultisesskey" + sesskey);
            WebPlexLog.traceLog("Try acquire " + lWebSession.getSemaphore());
            boolean lAcquired = false;
            try
            {
              // Blocks until any request that is currently running this session releases it, so
              // the session is not removed while it is still being processed.
              lWebSession.getSemaphore().acquire();
              lAcquired = true;
              WebPlexLog.traceLog("Successful acquire " + lWebSession.getSemaphore());
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
            if (lWebSession != null)
            {
              lWebMultiSession.cleanUpByID(webSessID);
              WebPlexLog.traceLog("Release " + lWebSession.getSemaphore());
              if (lAcquired)
                lWebSession.getSemaphore().release();
            }
            // Takes the semaphore of every remaining session, so none of them can run while the
            // completion check below looks at them all; a map change during the iteration is
            // logged and the check still goes ahead.
            Iterator<WebSession> iter = lWebMultiSession.getSessions().values().iterator();
            try
            {
              while (iter.hasNext())
              {
                lWebSession = iter.next();
                try
                {
                  lWebSession.getSemaphore().acquire();
                }
                catch (InterruptedException e)
                {
                  e.printStackTrace();
                }
              }// All semaphores acquired, prevent other threads from interfering
            }
            catch (ConcurrentModificationException cme)
            {
              WebPlexLog.errorLog(cme, "Concurrent Modification Exception");
            }
            /*
             * All remaining semaphores have been acquired, can now check whether all sessions have completed
             */
            try
            {
              // Only when every session has finished are all resources freed, the user logged out
              // and the HTTP session invalidated; the getSession(false) check confirms that a
              // session still exists.
              if (lWebMultiSession.allSessionIsFinished())
              {
                // Clear resources
                lWebMultiSession.cleanUpAll();
                // Logout
                m_servlet.logout(pRequest, pResponse);
                // Clear session
                if (lHSession != null && pRequest.getSession(false) != null)
                {
                  try
                  {
                    lHSession.invalidate();
                  }
                  catch (IllegalStateException ise)
                  { // Don't think there's anything to worry about
                  }
                }// session != null
              }// all session are finished
            } // End all session is complete try statement
            finally
            {
              // Releases the semaphore of each session still in the map, whether or not the
              // completion check succeeded, so that later requests are not blocked.
              for (WebSession lWebSession1 : lWebMultiSession.getSessions().values())
              {
                lWebSession1.getSemaphore().release();
              }
            }
          }// End if lWebSession != null
          // Expire the webclient cookie
          Cookie[] cookies1 = pRequest.getCookies();
          if (cookies1 != null)
          {
            for (int n = 0; n < cookies1.length; n++)
            {
              if (cookies1[n].getName().equals(webClientCookieName))
              {
                Cookie cookie = cookies1[n];
                // A max age of 0 makes the browser delete the cookie; the path must be / to match
                // the path used when the cookie was created, otherwise it would not replace it.
                cookie.setMaxAge(0);
                cookie.setPath("/");
                cookie.setComment("EXPIRING COOKIE at " + System.currentTimeMillis());
                pResponse.addCookie(cookie);
              }
            }
          }
        }// End synchronized lWebMultiSession
      }// End not (lWebMultiSession == null)
    }// End EndSess handler
    else
    { // ###### BEGIN GENERAL/NO RESUME
      WebSession lWebSession = null;
      try
      {
        // If a websession for this user exists
        if (lWebMultiSession != null && webSessID != null && lWebMultiSession.getSessionBy(webSessID) != null)
        {
          lWebSession = lWebMultiSession.getSessionBy(webSessID);
          WebPlexLog.traceLog("MAIN Try acquire " + lWebSession.getSemaphore());
          // Serializes requests for the same websessid; the permit is released in the finally
          // block of the normal or the cloud-mode branch.
          lWebSession.getSemaphore().acquire();
          WebPlexLog.traceLog("MAIN Success acquire " + lWebSession.getSemaphore());
          // Verify the session is still the same in the WebMultiSession after acquiring it
          if (lWebMultiSession.getSessionBy(webSessID) != lWebSession)
          {
            WebPlexLog.traceLog("Session was terminated.");
            pResponse.sendRedirect(pRequest.getRequestURI());
            return;
          }
          // proceed to the next page
          WebRequest lWebRequest = getWebRequest(pRequest, pMap);
          if (!lWebSession.isCloudMode())
          {
            try
            {
              // When the whole multi-session is already complete, the binding is removed and the
              // browser is sent to the return URL that setupSession recorded.
              if (lWebMultiSession.hasCompleted())
              {
                WebPlexLog.traceLog("Session has ended normally.");
                // Setting attribute to NULL instead of invalidating the session
                try
                {
                  lHSession.setAttribute(sesskey, null);
                }
                catch (Exception ise)
                { // Don't think there's anything to worry about
                }
                try
                {
                  redirect(pMap, pResponse, (String)lHSession.getAttribute("com.renvabex.webclient#returnurl"));
                  return;
                }
                catch (Exception exception)
                {
                  throw new RuntimeException(exception);
                }
              }
              // Request, response and context are replaced on every request, because the servlet
              // objects from the earlier request are no longer valid.
              lWebSession.setToUserStorage("javax.servlet.http.HttpServletRequest", pRequest);
              lWebSession.setToUserStorage("javax.servlet.http.HttpServletResponse", pResponse);
              lWebSession.setToUserStorage("javax.servlet.ServletContext", pRequest.getSession().getServletContext());
              // Reset existing stats for this new round of processing, without it, stats merely
              // grow with the page instead of new round of request
              CallStatistics lStats = (CallStatistics)lWebSession.getFromUserStorage(CallStatistics.UsrStg_CallStatistics);
              // The statistics object lives in user storage for the whole session, so it is reset
              // here to report only this round of processing.
              if (lStats != null)
              {
                lStats.reset();
              }
              if (lWebSession.needRender())
              {
                // If there are no parameters, we just want to renders current content
                if (pMap.size() == 0)
                {
                  pResponse.setContentType("text/html");
                  pResponse.setHeader("Cache-Control", "no-cache");
                  pResponse.setHeader("Pragma", "no-cache");
                  // Together with the no-cache headers, an Expires date of 0 stops the browser
                  // from showing a cached copy of a page that depends on the session state.
                  pResponse.setDateHeader("Expires", 0);
                  lWebRequest = getWebRequest(pRequest, pMap);
                  lWebSession.userInput(lWebRequest);
                  AbstractServlet.renderResponse(lWebRequest, pResponse, lWebSession, m_properties);
                  return;
                }
                // Otherwise, we have parameters to process, process them then see what to do next
                else
                {
                  lWebRequest = getWebRequest(pRequest, pMap);
                  // userInput returns true when the input should let the function continue; resume
                  // then runs it until it next needs a page or finishes.
                  if (lWebSession.userInput(lWebRequest))
                  {
                    lWebSession.resume();
                  }
                  if (lStats != null)
                  {
                    lStats.write(new LoggerWriter(WebPlexLog.getLog(), "INFO"));
                  }
                  // Since the resume could cause us to finish, check again
                  if (!lWebMultiSession.hasCompleted())
                  {
                    // see if we now need to render
                    if (lWebSession.needRender() && !pResponse.isCommitted())
                    {
                      doRender(pResponse, lWebSession, lWebRequest);
                      return; // end this request for now, waiting till the next request
                    }
                  }
                  else
                  {
                    WebPlexLog.traceLog("Session has ended normally.");
                    // Setting attribute to NULL instead of invalidating the session
                    try
                    {
                      lHSession.setAttribute(sesskey, null);
                    }
                    catch (Exception ise)
                    { // Don't think there's anything to worry about
                    }
                    try
                    {
                      redirect(pMap, pResponse, (String)lHSession.getAttribute("com.renvabex.webclient#returnurl"));
                    }
                    catch (Exception exception)
                    {
                      throw new RuntimeException(exception);
                    }
                  }
                }// processed the parameters
              }// lWebSession.needRender()
              else
              // lWebSession.taskFinished
              {
                lWebSession.resume();
                if (lStats != null)
                {
                  lStats.write(new LoggerWriter(WebPlexLog.getLog(), "INFO"));
                }
                if (!lWebSession.needRender())
                {
                  return;
                }
                // A request carrying only the user agent and no parameters is used, because this
                // request's input was not applied to the session.
                WebRequest lDummyWebRequest = new WebRequest();
                lDummyWebRequest.mUserAgent = pRequest.getHeader("User-Agent");
                AbstractServlet.renderResponse(lDummyWebRequest, pResponse, lWebSession, m_properties);
              }
            }
            finally
            {
              WebPlexLog.traceLog("MAIN Release " + lWebSession.getSemaphore());
              lWebSession.getSemaphore().release();
            }
            return; // done with this processing
          }
          else
          {
            // ###### CloudMode
            try
            {
              lWebSession.setToUserStorage("javax.servlet.http.HttpServletRequest", pRequest);
              lWebSession.setToUserStorage("javax.servlet.http.HttpServletResponse", pResponse);
              lWebSession.setToUserStorage("javax.servlet.ServletContext", pRequest.getSession().getServletContext());
              // Without a pnlid, the cloud session is relaunched in place with the launch target
              // and the body arguments of this request.
              if (pRequest.getParameter("pnlid") == null)
              { // PANEL ID is not specified (in request), Should be first
                // #### LAUNCH / RESUME ####
                {
                  WebLaunchTarget lLaunchTarget = getWebLaunchTarget(pRequest);
                  // Reads the body bytes stored earlier, which is why the body is kept as a
                  // request attribute.
                  String[] lInitialVals = getInitialFncArgs(pRequest, lLaunchTarget.m_func);
                  setupSession(pRequest, pResponse, pMap, lHSession, sesskey, lWebSession, lWebMultiSession);
                  lWebSession.activate();
                  lWebSession.launch(lLaunchTarget.m_func, lInitialVals);
                  lWebSession.setCloudPanel(null);
                  doRender(pResponse, lWebSession, lWebRequest);
                  return;
                }
              }
              else
              {
                // Panel ID is specified, look for it
                Object lComp = lWebSession.getCloudChild(pRequest.getParameter("pnlid"));
                lWebSession.setCloudPanel(lComp);
                if (lWebSession.userInput(lWebRequest))
                {
                  lWebSession.resume();
                }
                lWebSession.pushCloudFrame();
                lWebSession.setCloudPanel(lComp);
                doRender(pResponse, lWebSession, lWebRequest);
                return;
              }
            }
            finally
            {
              lWebSession.getSemaphore().release();
            }
          }
        }
        // No existing websession: start a new one
        WebResourceInfo lResInfo = new WebResourceInfo()
        {
          
          public String findResource(String prefix, String comp, FileLineInfo infoReturn)
          {
            return m_properties.getProperty("Define." + comp);
          }

          
          public String findLibResource(String name)
          {
            String url = m_properties.getProperty("resurl." + name);
            if(url == null)
            {
              url = m_servlet.getBaseURL() + "?_comp=" + name +"&_res=";
            }
            return url;
          }

          
          public String getCsvSeparator()
          {
            return m_properties.getCsvSeparator();
          }
        };
        // The launch target and arguments are worked out before any session is created. If parsing
        // fails, handleError gets a null session, invalidates the HTTP session and throws
        // ServletException.
        WebLaunchTarget lLaunchTarget = getWebLaunchTarget(pRequest);
        String lLaunchFunc = lLaunchTarget.m_func;
        String lTimeOutFunc = lLaunchTarget.m_timeoutfnc;
        String[] lInitialVals = getInitialFncArgs(pRequest, lLaunchFunc);
        if (lWebMultiSession == null)
        {
          // ### NEW USER
          lWebMultiSession = new WebMultiSession();
          m_servlet.beginSession(lWebSession);
        } // end new Session
        // NEW SESSION
        if (webSessID == null)
        {
          webSessID = m_servlet.newSessionID();
          // Construct a new Cookie object for this WebSession
          webClientCookieName = "WebClientCookie" + webSessID;
          Cookie cookie = new Cookie(webClientCookieName, "com.renvabex.webclient");
          WebPlexLog.traceLog(webClientCookieName + cookie);
          cookie.setMaxAge(-1);
          cookie.setPath("/");
          pResponse.addCookie(cookie);
        }
        // Create new web session
        lWebSession = lWebMultiSession.startSession(m_servlet.getClass().getClassLoader(), m_servlet.getResourceLoader(),
                                                    m_propfile, lResInfo, webSessID, m_properties.getProperty("userclassexceptionlist"));
        WebPlexLog.traceLog("MAIN-new Try acquire " + lWebSession.getSemaphore());
        // The permit is taken before setupSession publishes the multi-session, so a concurrent
        // request for the same id waits until the launch has finished.
        lWebSession.getSemaphore().acquire();
        WebPlexLog.traceLog("MAIN-new Success acquire " + lWebSession.getSemaphore());
        try
        {
          setupSession(pRequest, pResponse, pMap, lHSession, sesskey, lWebSession, lWebMultiSession);
          // A leftover webclient cookie means the previous session timed out
          if (recovCookieFlag == true && lTimeOutFunc != null)
          {
            lLaunchFunc = lTimeOutFunc;
            lInitialVals = new String[] { " " };
          }
          // #### LAUNCH / RESUME ####
          lWebSession.launch(lLaunchFunc, lInitialVals);
          lWebSession.setToUserStorage("websessionid", lWebSession.getSessionID());
          CallStatistics lStats = (CallStatistics)lWebSession.getFromUserStorage(CallStatistics.UsrStg_CallStatistics);
          if (lStats != null)
          {
            lStats.write(new LoggerWriter(WebPlexLog.getLog(), "INFO"));
          }
          if (!lWebMultiSession.hasCompleted())
          {
            // The function finished its work without producing a page, so nothing is rendered and
            // the response is left as the function wrote it.
            if (!lWebSession.needRender())
            {
              return;
            }
            else
            {
              pResponse.setContentType("text/html");
              pResponse.setHeader("Cache-Control", "no-cache");
              pResponse.setHeader("Pragma", "no-cache");
              pResponse.setDateHeader("Expires", 0);
            }
            WebRequest lWebRequest = getWebRequest(pRequest, pMap);
            AbstractServlet.renderResponse(lWebRequest, pResponse, lWebSession, m_properties);
            return;
          }
          else
          {
            // all done, return the window to the caller
            WebPlexLog.traceLog("Session has ended normally.");
            // Setting attribute to NULL instead of invalidating the session
            try
            {
              lHSession.setAttribute(sesskey,  null);
            }
            catch(Exception ise)
            { // Don't think there's anything to worry about
            }
            try
            {
              redirect(pMap, pResponse, (String)lHSession.getAttribute("com.renvabex.webclient#returnurl"));
            }
            catch (Exception exception)
            {
              throw new RuntimeException(exception);
            }
          }
        }
        finally
        {
          WebPlexLog.traceLog("MAIN-new Release " + lWebSession.getSemaphore());
          lWebSession.getSemaphore().release();
        }
        return; // done, returned to caller
      }// end original exist session
      catch (Throwable lError)
      {
        // Run failures are unwrapped to their cause, so handleError can recognize, for example, an
        // HttpStatusCode that was thrown inside the function.
        if (lError instanceof WebSession.WebClientRunException)
          lError = lError.getCause();
        // all done, throw the error to the caller
        handleError(pRequest, pResponse, pMap, lHSession, sesskey, lWebSession, lError);
        return;
      }
    }// ###### END Resume Other sessions
  }// CallWebClientFunction (Resume)

  /**
   * Marks the page as non-cacheable, as the inline render paths do, and then renders the session's
   * current page.
   */
  private void doRender(HttpServletResponse pResponse, WebSession aWebSession,
                        WebRequest aWebRequest) throws IOException
  {
    // page has not finished
    pResponse.setContentType("text/html");
    pResponse.setHeader("Cache-Control", "no-cache");
    pResponse.setHeader("Pragma", "no-cache");
    pResponse.setDateHeader("Expires", 0);
    AbstractServlet.renderResponse(aWebRequest, pResponse, aWebSession, m_properties);
  }

  /**
   * @param pRequest
   * @param m_map
   * @return
   */
  private WebRequest getWebRequest(HttpServletRequest pRequest, Map<String, String> m_map)
  {
    WebRequest req = new WebRequest();
    req.mUserAgent = pRequest.getHeader("User-Agent");
    req.m_map = m_map;
    return req;
  }

  /**
   * @param pRequest
   * @param pResponse
   * @param pMap
   * @param lHSess
   * @param sesskey
   * @param lWebSession
   * @param lWebMultiSession
   */
  private void setupSession(HttpServletRequest pRequest, HttpServletResponse pResponse,
                            Map<String, String> pMap, HttpSession lHSess, String sesskey,
                            WebSession lWebSession, WebMultiSession lWebMultiSession)
  {
    lHSess.setAttribute(sesskey, lWebMultiSession);
    lHSess.setAttribute("websessid", lWebSession.getSessionID());
    // Copy relevant containers
    lWebSession.setToUserStorage("javax.servlet.http.HttpServletRequest", pRequest);
    lWebSession.setToUserStorage("javax.servlet.http.HttpServletResponse", pResponse);
    lWebSession.setToUserStorage("javax.servlet.ServletContext", pRequest.getSession().getServletContext());

    if (m_properties.getServletStatisticsLevel() > 0)
    {
      lWebSession.setToUserStorage(CallStatistics.UsrStg_CallStatistics, new CallStatistics());
    }
    // Remember where to return to once the session ends
    String lAction = (String)lHSess.getAttribute("com.renvabex.webclient#returnurl");
    String lOneTimeReturn = pMap.get("returnurl");
    if (lAction == null)
    {
      // Priority for the return URL: the returnurl parameter when isLocalUrl accepts it, otherwise
      // the Referer header, otherwise the Define.WSACTION property if the Referer is missing or
      // blank.
      String lReturnUrl = pRequest.getHeader("Referer");
      if (lReturnUrl == null || lReturnUrl.trim().equals(""))
        lReturnUrl = m_properties.getProperty("Define.WSACTION");
      lHSess.setAttribute("com.renvabex.webclient#returnurl", (lOneTimeReturn != null && CallWebClientFunction.isLocalUrl(pRequest, lOneTimeReturn)
                                                                                       ? lOneTimeReturn
                                                                                       : lReturnUrl));
    }
  }

  /**
   * @param pRequest
   * @return
   */
  private WebLaunchTarget getWebLaunchTarget(HttpServletRequest pRequest)
  {
    // ### GET THE LAUNCH FUNCTION FOR THE SESSION ###
    String lLaunchFunc = m_properties.getEntryPoint();
    String lTimeOutFunc = m_properties.getEntryTimeout();
    // A path info of just / has length 1 and is ignored, so at least one character must follow the
    // leading slash.
    if (m_urlpattern != null && pRequest.getPathInfo() != null && pRequest.getPathInfo().length() > 1)
    {
      StringBuilder lParseable = new StringBuilder(pRequest.getPathInfo().substring(1));
      // Slashes become dots so that a path such as /orders/list becomes orders.list and can match
      // the dot-separated entry keys.
      for (int i = 0; i < lParseable.length(); i++)
      {
        if (lParseable.charAt(i) == '/')
          lParseable.setCharAt(i, '.');
      }
      Matcher m = m_urlpattern.matcher(lParseable);
      if (m.matches())
      {
        // Worked example for the template Ord*Fnc with group count 2: group 1 is non-null, and the
        // split gives Ord and Fnc. The first part decrements the count to 1, moves to group 2
        // (list) and appends Ordlist; the second part decrements it to 0 and appends Fnc, giving
        // OrdlistFnc.
        int pos = 1;
        for (int i = 0; i < m_urls.size(); i++)
        {
          if (m.group(pos) != null)
          {
            lLaunchFunc = "";
            // A matched URL entry has no timeout function, so a leftover cookie cannot redirect it
            // to the entry timeout.
            lTimeOutFunc = null;
            int lPos = (Integer)m_urlsize.get(i);
            // split drops trailing empty strings, so a template ending in * still appends the last
            // captured group through the counter branch; for example Ord* gives Ord plus the
            // group.
            for (String part : ((String)m_urls.get(i)).split("\\*"))
            {
              if ((--lPos) > 0)
              {
                pos++;
                lLaunchFunc += part + m.group(pos);
              }
              else
              {
                lLaunchFunc += part;
              }
            }
            break;
          }
          else
          {
            // A non-matching alternative moves pos past all of its groups, so that pos points at
            // the outer group of the next alternative.
            pos += (Integer)m_urlsize.get(i);
          }
        }
      }
    }
    return new WebLaunchTarget(lLaunchFunc, lTimeOutFunc);
  }

  /**
   * Reads the initial function arguments from PlexFunction XML data sent as request content.
   * 
   * @param pRequest
   * @param wrun
   * @return
   * @throws ServletException
   * @throws JAXBException
   * @throws IOException
   * @throws SOAPException
   */
  private String[] getInitialFncArgs(HttpServletRequest pRequest, String wrun)
      throws ServletException, JAXBException, IOException, SOAPException
  {
    // Default when the body carries no recognized XML: a single blank argument.
    String lInitialVals[] = { " " };
    // application/x-ws-plex+xml also ends in +xml, so this more specific test has to come before
    // the generic XML branch.
    if (pRequest.getContentLength() > 0 && pRequest.getContentType().equals("application/x-ws-plex+xml"))
    {
      try
      {
        Object o = API.loadFromXML(keptBody(pRequest));
        if (o instanceof PlexFunction)
        {
          lInitialVals = API.PlexFunctionToStringArray(wrun, (PlexFunction)o);
        }
        else
        {
          throw new ServletException("Don't know how to handle this object: " + o);
        }
      }
      catch (java.io.IOException ioe)
      {
        throw new ServletException(ioe);
      }
    }
    else if (pRequest.getContentLength() > 0
             && (pRequest.getContentType().equals("text/xml") || pRequest.getContentType().endsWith("+xml")))
    {
      // The generic XML path unmarshals with a context that combines SOAP and API types, so the
      // body may be either a bare PlexFunction or a SOAP envelope.
      final JAXBContextImpl context = JAXBContextImpl.createContext();
      context.addContext(new SOAPJAXBContext(context));
      context.addContext(API.getContext());
      Object o = context.createUnmarshaller().unmarshal(keptBody(pRequest));
      if (o instanceof PlexFunction)
      {
        lInitialVals = API.PlexFunctionToStringArray(wrun, (PlexFunction)o);
      }
      else if (o instanceof SOAPEnvelope)
      {
        // Scans the direct children of the SOAP body; when several PlexFunction elements are
        // present, the last one decides the arguments.
        for (Iterator rit = ((SOAPEnvelope)o).getBody().getChildElements(); rit.hasNext();)
        {
          Object item = rit.next();
          if (item instanceof PlexFunction)
            lInitialVals = API.PlexFunctionToStringArray(wrun, (PlexFunction)item);
        }
      }
    }
    return lInitialVals;
  }

  /**
   * @param pRequest
   * @param pResponse
   * @param pParams
   * @param lHSess
   * @param sesskey
   * @param lWSess
   * @param lError
   * @throws ServletException
   */
  private void handleError(HttpServletRequest pRequest, HttpServletResponse pResponse,
                           Map<String, String> pParams, HttpSession lHSess, String sesskey,
                           WebSession lWSess, Throwable lError) throws ServletException
  {
    // An error that carries its own HTTP status writes that status and returns, leaving the HTTP
    // session untouched.
    if (lError instanceof HttpStatusCode)
    {
      try
      {
        ((HttpStatusCode)lError).servletResponse(pResponse);
        return;
      }
      catch (IOException ie)
      {
        WebPlexLog.errorLog(ie, "Error sending status code");
        WebPlexLog.errorLog(lError, "HTTP Error status");
        throw new ServletException(lError);
      }
    }
    // With a session, the user is logged out, the multi-session binding is removed, and the error
    // is stored under several attribute names before an error page is shown.
    if (lWSess != null)
    {
      m_servlet.logout(pRequest, pResponse);
      WebPlexLog.errorLog(lError,
                                   "ERROR webclientCallPlexFunction: error while handling request on session "
                                       + lWSess.getSessionID());
      // #### remove the session
      try
      {
        lHSess.setAttribute(sesskey, null);
        // #### send the error
        lHSess.setAttribute("java.lang.Throwable", lError);
        lHSess.setAttribute("java.lang.exception", lError);
        lHSess.setAttribute("com.renvabex.webclient#errormessage", lError.toString());
        lHSess.setAttribute("com.websydian.pka.servlet.errormessage", lError.toString());
        lHSess.setAttribute("com.renvabex.webclient#errorid", lWSess.getSessionID());
        lHSess.setAttribute("com.websydian.pka.servlet.errorid", lWSess.getSessionID());
        // redirect to an error page
        final String lErrorpage = m_properties.getErrorPageURL();
        if (lErrorpage != null)
        {
          // The configured error page receives the session ID as the sessid query parameter.
          redirect(pParams, pResponse, lErrorpage + "?sessid=" + lWSess.getSessionID());
        }
        else
        {
          new ExceptionErrorPage(lError, lWSess.getSessionID(), lError.toString()).service(pParams, pRequest, pResponse);
        }
      }
      catch (Exception e)
      {
        // If storing the attributes or the redirect fails, the built-in error page is tried; if
        // that also fails with an IOException, the session is invalidated and the original error
        // is rethrown.
        try
        {
          new ExceptionErrorPage(lError, lWSess.getSessionID(), lError.toString()).service(pParams, pRequest, pResponse);
        }
        catch (IOException ex)
        {
          lHSess.invalidate();
          throw new ServletException(lError);
        }
      }
      final String lInvalidateSess = m_properties.getProperty("webclient.errorpage.invalidate");
      // The HTTP session is invalidated unless webclient.errorpage.invalidate equals true,
      // ignoring case, in which case it is kept.
      if (lInvalidateSess == null || !lInvalidateSess.equalsIgnoreCase("true"))
      {
        lHSess.invalidate();
      }
    }
    else
    {
      WebPlexLog.errorLog(lError,
                                   "ERROR webclientCallPlexFunction; no session ID available");
      lHSess.invalidate();
      throw new ServletException(lError);
    }
  }// servlet.handleError

  private void redirect(Map<String, String> pParams, HttpServletResponse pResponse, String returnurl) throws IOException
  {
    // For _type=json the caller receives a script object whose main function sets keepsess and
    // replaces the location; JSONObject.quote escapes the URL as a string literal. Any other type
    // gets a plain HTTP redirect.
    String lType = pParams.get("_type");
    if (lType != null && lType.equals("json"))
    {
      pResponse.setContentType("application/json");
      final PrintWriter w = pResponse.getWriter();
      w.println("{ main: function() {");
      w.println("  keepsess = true; ");
      w.println("location.replace(");
      w.println(JSONObject.quote(returnurl));
      w.println("); } }");
    }
    else
    {
      pResponse.sendRedirect(returnurl);
    }
  }

  // WebPlex API call point remembering the property file used for new sessions
  public void InitPlexRuntime(String pPropFileName)
  {
    WebPlexLog.traceLog("webclientCallPlexFunction DEBUG: InitPlexRuntime('" + pPropFileName + "')");
    // Every session created afterwards receives this file name through startSession.
    m_propfile = pPropFileName;
  } // initPlexRuntime

  // WebPlex API call point; only logs the call
  public void DestroyPlexRuntime()
  {
    WebPlexLog.traceLog("webclientCallPlexFunction DEBUG: DestroyPlexRuntime()");
  } // destroyPlexRuntime

}// class servletProxy

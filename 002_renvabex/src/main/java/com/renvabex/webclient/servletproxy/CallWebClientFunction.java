/*
 * Serves each servlet request for the web client. It hands component resource requests to
 * ComponentResource, keeps one WebSession per servlet inside the HTTP session, and drives that
 * session through launch, user input, resume and render. A request with no stored WebSession picks
 * an entry function from the URL path and initial arguments from an XML or SOAP body, then creates
 * and launches a new WebSession; later requests feed their parameters to the stored one. Each
 * WebSession's semaphore is held while a request works on it, so concurrent requests for one
 * session take turns. An _endsess parameter or body beacon tears the session down, and failures go
 * through handleError, which logs out and shows an error page or rethrows.
 */
package com.renvabex.webclient.servletproxy;

import com.renvabex.util.ComponentResource;
import com.renvabex.util.FileLineInfo;
import com.renvabex.util.IWebClientServlet;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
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

public class CallWebClientFunction {

	private int m_callmethod;
	private Logger m_log;
	private IWebClientServlet m_servlet;
	/**
	 * Property file name set by InitPlexRuntime and passed to every new WebSession; it is null
	 * until that call.
	 */
	private String m_propfile;
	private IWebClientProperties m_properties;
	/**
	 * Alternation built in the constructor from webclient.entry.url.* keys; it stays null when no
	 * such key exists, which turns off path-based entry selection. m_urls holds each key's
	 * property value (the function name template) and m_urlsize the number of capture groups its
	 * alternative adds, all three in the same order.
	 */
	private Pattern m_urlpattern;
	private ArrayList m_urls;
	private ArrayList m_urlsize;
	
	private HashMap<String, List<URL>> m_componentresources;
  private ComponentResource m_ComponentResource;
   
	/**
	 * Reads the servlet's properties once; only this constructor writes the URL mapping tables,
	 * which every later request reads.
	 */
	public CallWebClientFunction(int _callmethod, Logger _log, IWebClientServlet _servlet) {
		WebPlexLog.traceLog("WebClientCallFunction DEBUG: <init>(" + _callmethod + "," + _log + "," + _servlet + ")");
		m_callmethod = _callmethod;
		m_log = _log;
		m_servlet = _servlet;
		m_properties = _servlet.getWebClientProperties();

    {
      Enumeration enuProps = m_properties.propertyNames();
      String regex = null;
      m_urls = new ArrayList();
      m_urlsize = new ArrayList();
      while (enuProps.hasMoreElements()) {
        String key = (String) enuProps.nextElement();
        // Example: key webclient.entry.url.app.* becomes the alternative (app\.(.*)), with dots
        // escaped and each * turned into a capture group.
        if (key.startsWith("webclient.entry.url.")) {
          String cm = key.substring("webclient.entry.url.".length());
          cm = cm.replace(".", "\\.").replace("*", "(.*)");
          cm = "(" + cm + ")";
          if (regex == null) {
            regex = cm;
          } else {
            regex = regex + "|" + cm;
          }
          m_urls.add(m_properties.getProperty(key));
          // Counts '*' after the replacement; each (.*) still holds one, so len is 1 for the outer
          // group plus one per wildcard, e.g. 2 for app.*. getWebLaunchTarget relies on this count
          // to step over each alternative's groups.
          int len = 1;
          for (int ii = 0; ii < cm.length(); ++ii) {
            if (cm.charAt(ii) == '*') {
              ++len;
            }
          }
          m_urlsize.add(len);
        }
      }

      if (regex != null) {
        m_urlpattern = Pattern.compile(regex);
      }
    }
    
    m_ComponentResource = new ComponentResource(m_servlet);      
	}
	
	/**
	 * Builds a resource link on the servlet base URL, URL-encoding the component id into _comp and
	 * the resource id into _res; for id a/b the link holds _comp=a%2Fb.
	 */
	private String makeResourceUrl(String id, String sid) {
		String _base_url = m_servlet.getBaseURL();
		return _base_url 
			+ "?_comp="+URLEncoder.encode(id)
			+ "&_res="+URLEncoder.encode(sid);
	}
	
	/**
	 * Matches a CSS-style url('...') or url("...") and captures the text between the quotes; the
	 * capture stops at the first quote of either kind.
	 */
	static Pattern s_urlpat = Pattern.compile("url\\(['\"]([^\"']+)['\"]\\)");

	/**
	 * Request attribute holding the raw body bytes read in CallWebClientFunction, so the body can
	 * be parsed again after the input stream has been consumed.
	 */
	private static final String BODY = "com.renvabex.webclient#body";

	/**
	 * Returns a fresh stream over the kept body; callers must only use it after the body was
	 * stored, which happens only when the content length is positive.
	 */
	private static InputStream keptBody(HttpServletRequest req) throws IOException {
		return new ByteArrayInputStream((byte[]) req.getAttribute(BODY));
	}
	

	/**
	 * Same as the four-argument form with jsonpFix false, so a stored WebSession is not discarded
	 * for a missing pnlid.
	 */
	public void CallWebClientFunction(HttpServletRequest _request, HttpServletResponse _response,
                                      Map<String,String> _map) throws ServletException {
		CallWebClientFunction(_request, _response, _map, false);
	}
		
	/**
	 * Handles one request; _map holds the request parameters by name. With jsonpFix true, a
	 * request without pnlid discards any stored WebSession and starts a new launch.
	 */
	public void CallWebClientFunction(HttpServletRequest _request, HttpServletResponse _response, 
  		Map<String,String> _map, boolean jsonpFix) throws ServletException {
		WebPlexLog.setLog(m_log);
		// Uses the configured body encoding, else the JVM default; a supported name is replaced by
		// its canonical charset name, e.g. utf8 becomes UTF-8, and an unsupported name is passed
		// through unchanged.
		String encoding = m_properties.getHTTPBodyEncoding();
		if (encoding == null || encoding.trim().length() == 0) {
			encoding = System.getProperty("file.encoding");
		}
		if (Charset.isSupported(encoding)) {
			Charset cs = Charset.forName(encoding);
			encoding = cs.name();
		}
		_response.setCharacterEncoding(encoding);
		// Setting the request encoding fails once parameters or the body have been read; both
		// failures are ignored and the container keeps its own encoding.
		try {
			_request.setCharacterEncoding(encoding);
		}
		catch (UnsupportedEncodingException uex) {
			// ignore
		}
		catch (java.lang.IllegalStateException ise) {
			// ignore, form body not parsed
		}
			
		
		m_log.info("Got " + _request + " request.");
		for (String key : _map.keySet()) {
			m_log.debug("... " + key + " = " + _map.get(key));
		}
		// getSession creates an HTTP session if needed, so even resource requests handled below
		// get one.
		HttpSession session = _request.getSession();
    String SessLifetimeName = "WebClientCookie";
    int OldSess = 0;

		// Component resource requests are fully answered by ComponentResource and skip all session
		// handling.
		if (m_ComponentResource.handleRequest(_response, _map, _request)) {
			return;
		}
		
		// On a new HTTP session a browser-session cookie (max age -1) is set; if the request
		// already carries that cookie, the browser had an earlier session that is gone, and
		// OldSess = 1 later selects the timeout function instead of the entry point.
		if (session.isNew()) {
			WebPlexLog.traceLog("New Session: " + session.isNew());
				Cookie[] cookies = _request.getCookies();
				Cookie c = new Cookie("WebClientCookie","com.renvabex.webclient");
				WebPlexLog.traceLog("WebClientCookie: " + c);
				c.setMaxAge(-1);
				_response.addCookie(c);
				if (cookies != null) {
					for (int i=0;i<cookies.length;i++) {
						if (cookies[i].getName().equals(SessLifetimeName)) {
							WebPlexLog.traceLog("WebClientCookies: " + cookies[i].getValue());
							OldSess = 1;
						} else {
							WebPlexLog.traceLog("No webclient cookies present, or browser does not support cookies");			
						}								
					}
				}
			}
			else {
				WebPlexLog.infoLog("Session already exists");
			}

		// The key includes the servlet's session ID, so each servlet keeps its own WebSession
		// inside one HTTP session; getWebSession uses the same key.
		String seskey = "com.renvabex.webplex.WebSession#" + m_servlet.getSessionID();
		
		WebSession w_sess = (WebSession) session.getAttribute(seskey);
		
		// Publishes the servlet in the HTTP session under the interface's class name.
		session.setAttribute(IWebClientServlet.class.getName(), m_servlet);

		if (jsonpFix && !_map.containsKey("pnlid")) {
			if (w_sess != null) {
				w_sess.cleanUp();
			}
			w_sess = null;
		}
		
		WebPlexLog.traceLog("WebClientCallPlexFunction DEBUG: sesskey = " + seskey);
		
		// _bt is a diagnostic request: it writes the WebSession's stack, or New session when none
		// exists, and ends without changing the session.
		if (_map.get("_bt") != null) {
			try {
				if (w_sess == null) {
					_response.getWriter().println("New session");
				}
				else {
					w_sess.dumpStack(_response.getOutputStream());
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return;
		}
		
		// Check for endsess beacon in content
		String str = "";
		// Only the first line of the body is checked for the _endsess marker, so a beacon must
		// carry it there.
		if (_request.getContentLength() > 0) {
			try {
				// The body is kept for getInitialFncArgs: a servlet request cannot be read both by reader and stream
				byte[] body = _request.getInputStream().readAllBytes();
				_request.setAttribute(BODY, body);
				// Decoded with the encoding chosen above; readLine yields null for a body without
				// characters, which the check below allows.
				str = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), encoding)).readLine();
				m_log.info("Got " + _request + " request.");	
				m_log.debug("_endsess beacon");				
			} catch (IOException e) {
				WebPlexLog.errorLog(e, "Read request content failed");
          }
		}
		
		// End of session: clear the cookie, clean up and invalidate the session
		if (_map.get("_endsess") != null || (str != null && str.contains("_endsess"))) {
			// Max age 0 asks the browser to delete the cookie, so the next new session is not
			// taken for a timed-out one.
			Cookie c = new Cookie("WebClientCookie", "");
			WebPlexLog.traceLog("WebClientCookie: " + c);
			c.setMaxAge(0);
			_response.addCookie(c);
			if (w_sess != null) {
				WebPlexLog.traceLog("Try acquire "+w_sess.getSemaphore());
				try {
					// Waits until any request working in this WebSession releases the semaphore,
					// so teardown does not run during another request's launch or resume.
					w_sess.getSemaphore().acquire();
					WebPlexLog.traceLog("Successful acquire "+w_sess.getSemaphore());
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				try {
          			m_servlet.logout(_request, _response);
					session.removeAttribute(seskey);
					// Destroy session.
					WebPlexLog.traceLog("websesskey"+seskey);
					w_sess.cleanUp();
				    // A session created by this very request is left valid.
				    if (!session.isNew()) {
						session.invalidate();	
						WebPlexLog.traceLog("Invalidate Session");
				    }
				} finally {
					WebPlexLog.traceLog("Release "+w_sess.getSemaphore());
					w_sess.getSemaphore().release();
				}
			} 
			else {
				if (!session.isNew()) {
					session.invalidate();
					WebPlexLog.traceLog("Invalidate Session");
		        }				
			}
			try {
			// Only a redirect target on this server, as judged by isLocalUrl, is followed;
			// otherwise the beacon gets a plain OK. Write failures here are ignored.
			if (_map.get("_redir") != null && isLocalUrl(_request, _map.get("_redir"))) {
				redirect(_map, _response, _map.get("_redir"));
			} 
			else {
					_response.getWriter().println("OK");
			}
			} catch(Exception e) {
			}
		}
		else {
		try {
			if (w_sess == null) {
				
				// Resolves names for the new WebSession from the properties: Define.<id> for
				// resources, and resurl.<id> for library resources with a fallback of
				// base?_comp=<id>&_res= where id is not encoded.
				WebResourceInfo wri = new WebResourceInfo() { 
						public String findResource(String resgrp, String id, FileLineInfo fli) {
							return m_properties.getProperty("Define."+id);
						}
                    public String findLibResource(String id) {
                	String ret = m_properties.getProperty("resurl."+id);
                	if (ret == null) {
                        String _base_url = m_servlet.getBaseURL();
								ret = _base_url 
									+ "?_comp="+id	+ "&_res=";
                	}

						 return ret;
					}
                    public String getCsvSeparator(){
                       return m_properties.getCsvSeparator();
                    }

				};																												
				
				// Target function and arguments are worked out before the WebSession exists; if
				// they throw, w_sess is still null and handleError rethrows as ServletException.
				WebLaunchTarget launch = getWebLaunchTarget(_request);
				String calllaunch = launch.m_func;
				String timeOutfunc = launch.m_timeoutfnc;
				String[] fargs = getInitialFncArgs(_request, calllaunch);
				
				w_sess  = new WebSession(m_servlet.getClass().getClassLoader(), m_servlet.getResourceLoader(), m_propfile, 
						wri, m_servlet.newSessionID(), m_properties.getProperty("userclassexceptionlist"));
				WebPlexLog.traceLog("MAIN-new Try acquire "+w_sess.getSemaphore());
				// The semaphore is taken before setupSession publishes the session, so a second
				// request that finds it waits until this launch finishes.
				w_sess.getSemaphore().acquire();
				WebPlexLog.traceLog("MAIN-new Success acquire "+w_sess.getSemaphore());
				try {		
					setupSession(_request, _response, _map, session, seskey, w_sess);
					// WebSession start, session init.
					m_servlet.beginSession(w_sess);
          // Example: the browser sends WebClientCookie along with a new HTTP session and an entry
          // timeout is configured, so the timeout function runs with one blank argument and the
          // cookie is deleted.
          if (session.isNew() && OldSess==1 && timeOutfunc != null)
          {
            // if session timeout occurred, we need to invoke timeout function launch instead of entry launch
            calllaunch = timeOutfunc;
            fargs = new String[] { " " };
            Cookie c = new Cookie("WebClientCookie","");
            WebPlexLog.traceLog("WebClientCookie: " + c);
            c.setMaxAge(0);
            _response.addCookie(c);
          }

					// After launch, hasCompleted and needRender decide between rendering a page
					// and redirecting.
					w_sess.launch(calllaunch, fargs);

					CallStatistics _stats = (CallStatistics) w_sess.getFromUserStorage(CallStatistics.UsrStg_CallStatistics);
					if (_stats != null) { 
						_stats.write(new LoggerWriter(WebPlexLog.getLog(), "INFO"));
					}
					if (!w_sess.hasCompleted()) {
						if (w_sess.needRender()) {
							_response.setContentType("text/html");
							_response.setHeader("Cache-Control", "no-cache");
							_response.setHeader("Pragma", "no-cache");
							_response.setDateHeader("Expires", 0);
								
								AbstractServlet.renderResponse(
									getWebRequest(_request, _map),
									_response, w_sess, m_properties);
							
							
						}
					}
					else {
						// A finished session is dropped from the HTTP session and the browser is
						// sent to the return URL stored by setupSession.
						WebPlexLog.traceLog("Session has ended normally.");			
						try {
							session.setAttribute(seskey, null);
						} catch (Exception e) {
							
						}
						
						//Get Return URL
						try {
							String url = (String)session.getAttribute("com.renvabex.webclient#returnurl");
							redirect(_map, _response, url);							
						} catch (Exception e) {
							throw new RuntimeException(e);
						}							
					}
				} finally {
					WebPlexLog.traceLog("MAIN-new Release "+w_sess.getSemaphore());
					w_sess.getSemaphore().release();
				}
			}
			else {
				// Existing WebSession: the semaphore makes requests for it take turns and is
				// released in one of the two finally blocks below.
				WebPlexLog.traceLog("MAIN Try acquire "+w_sess.getSemaphore());
				w_sess.getSemaphore().acquire();
				WebPlexLog.traceLog("MAIN Success acquire "+w_sess.getSemaphore());									
				WebRequest vrequest = getWebRequest(_request, _map);
					// Cloud mode: every request stores the servlet objects again; without pnlid
					// the entry function is launched again in the same WebSession and rendered
					// with no panel selected.
					if (w_sess.isCloudMode()) {
					try {
						w_sess.setToUserStorage("javax.servlet.http.HttpServletRequest", _request);
						w_sess.setToUserStorage("javax.servlet.http.HttpServletResponse", _response);
						w_sess.setToUserStorage("javax.servlet.ServletContext", _request.getSession().getServletContext());		

						if (_request.getParameter("pnlid") == null) {
							WebLaunchTarget launch = getWebLaunchTarget(_request);
							String[] fArgs = getInitialFncArgs(_request, launch.m_func);

							setupSession(_request, _response, _map, session, seskey, w_sess);
							w_sess.activate();
							w_sess.launch(launch.m_func, fArgs);
						 	w_sess.setCloudPanel(null);
							doRender(_response, w_sess, vrequest);
							return;
						}
												
						// pnlid selects the child panel that receives this input; the same panel
						// is selected again after pushCloudFrame, right before rendering.
						Object p = w_sess.getCloudChild(_request.getParameter("pnlid"));						
						w_sess.setCloudPanel(p);
						
						boolean resume = w_sess.userInput(vrequest);
						
						if (resume) {
							w_sess.resume();
						}
						
						w_sess.pushCloudFrame();

						w_sess.setCloudPanel(p);

						doRender(_response, w_sess, vrequest);
						return;
					} finally {
						w_sess.getSemaphore().release();
					}
					}
					else {
				        try {
  				            // A session that completed in an earlier request is not resumed; the
  				            // browser is sent to the return URL.
  				            if (w_sess.hasCompleted()) {
	                            WebPlexLog.traceLog("Session has ended normally.");			
				                try {
					                session.setAttribute(seskey, null);
  				                } catch (Exception e) { }
  				                //Get Return URL;
  				                try {
	                                String url = (String)session.getAttribute("com.renvabex.webclient#returnurl");
	                                redirect(_map, _response, url);
  				                } catch (Exception e) {
					                 throw new RuntimeException(e);
  				                }
  				                return;
				            }	
					        w_sess.setToUserStorage("javax.servlet.http.HttpServletRequest", _request);
					        w_sess.setToUserStorage("javax.servlet.http.HttpServletResponse", _response);
					        w_sess.setToUserStorage("javax.servlet.ServletContext", _request.getSession().getServletContext());

					        // Statistics are reset per request, so each logged block covers only
					        // this request's work.
					        CallStatistics _stats = (CallStatistics) w_sess.getFromUserStorage(CallStatistics.UsrStg_CallStatistics);
					        if (_stats != null)
					        {
						        _stats.reset();
					        }
					        // When the session needs no render, it is resumed without applying the
					        // parameters; if it still needs none, the response is left empty,
					        // otherwise it renders against an empty WebRequest that carries only
					        // the user agent.
					        if (!w_sess.needRender()) {
						        w_sess.resume();
						        if (_stats != null) {
							        _stats.write(new LoggerWriter(WebPlexLog.getLog(), "INFO"));
						        }
  						        if (!w_sess.needRender()) {	// Could have completed...
							        return;
						        }
						        WebRequest dreq = new WebRequest();	// Empty request
						        dreq.mUserAgent	= _request.getHeader("User-Agent");								
			   	                AbstractServlet.renderResponse(dreq, _response, w_sess, m_properties);
						        return;
					        }

					        // A request without parameters applies empty input and re-renders the
					        // current page without resuming.
					        if (_map.size() == 0) {
						        _response.setContentType("text/html");
						        _response.setHeader("Cache-Control", "no-cache");
						        _response.setHeader("Pragma", "no-cache");
						        _response.setDateHeader("Expires", 0);

							    WebRequest drequest = getWebRequest(_request, _map);
							    w_sess.userInput(drequest);
                                AbstractServlet.renderResponse(drequest, _response, w_sess, m_properties);
						        return;
					        }													    

					        WebRequest drequest = getWebRequest(_request, _map);
					        // userInput reports whether the parameters let the session continue;
					        // only then is it resumed.
					        boolean resume = w_sess.userInput(drequest);
					        if (resume) {
						        w_sess.resume();										
					        }

					        if (_stats != null) {
						        _stats.write(new LoggerWriter(WebPlexLog.getLog(), "INFO"));
					        }
					        if (!w_sess.hasCompleted()) {
						        if (w_sess.needRender()) {
							        // If the response has already been committed, nothing more is
							        // rendered.
							        if (!_response.isCommitted()) {
								        doRender(_response, w_sess, drequest);
							        }															
						        }
					        }
					        else {
						        WebPlexLog.traceLog("Session has ended normally.");			
						        try {
							        session.setAttribute(seskey, null);								
						        } catch (Exception e) {						
						        }
      						        
						        //Get Return URL;
						        try {
							        String url = (String)session.getAttribute("com.renvabex.webclient#returnurl");
							        redirect(_map, _response, url);							
						        } catch (Exception e) {
							        throw new RuntimeException(e);
      					        }							
					        }
				        }
				        finally {						
					        WebPlexLog.traceLog("MAIN Release "+w_sess.getSemaphore());
					        w_sess.getSemaphore().release();								
					   }
				}
								
			}
		} catch (Throwable t) {
			// WebClientRunException is unwrapped to its cause so status and error page handling
			// see the underlying throwable; handleError gets the local w_sess, which is null when
			// creating a new session failed early.
			Throwable x = t;
			if (x instanceof WebSession.WebClientRunException) {
				x = x.getCause();
			}        
			handleError(_request, _response, _map, session, seskey, w_sess, x);  
		}
		}        
        
	}
	
	/**
	 * Sends the current page as uncached HTML: no-cache headers plus an Expires date of 0, then
	 * the shared renderer.
	 */
	private void doRender(HttpServletResponse _response, WebSession w_sess,
			WebRequest vrequest) throws IOException {
		_response.setContentType("text/html");
		_response.setHeader("Cache-Control", "no-cache");
		_response.setHeader("Pragma", "no-cache");
		_response.setDateHeader("Expires", 0);
		AbstractServlet.renderResponse(
				vrequest,
				_response, w_sess, m_properties);
	}
	
	/**
	 * Wraps the parameters and User-Agent in a WebRequest; the map itself is assigned, not copied.
	 */
	private WebRequest getWebRequest(HttpServletRequest _request,
			Map<String, String> _map) {
		WebRequest vrequest = new WebRequest();
		vrequest.mUserAgent	= _request.getHeader("User-Agent");
		vrequest.m_map = _map;
		return vrequest;
	}
	
	/**
	 * Publishes w_sess in the HTTP session and gives it the servlet request, response and context
	 * through user storage; call statistics are attached only when the statistics level is above
	 * 0.
	 */
	private void setupSession(HttpServletRequest _request, HttpServletResponse _response,
			Map<String, String> _map, HttpSession session, String seskey,
			WebSession w_sess) {
		session.setAttribute(seskey, w_sess);
		w_sess.setToUserStorage("javax.servlet.http.HttpServletRequest", _request);
		w_sess.setToUserStorage("javax.servlet.http.HttpServletResponse", _response);
		w_sess.setToUserStorage("javax.servlet.ServletContext", _request.getSession().getServletContext());
		if (m_properties.getServletStatisticsLevel() > 0) {
			w_sess.setToUserStorage(CallStatistics.UsrStg_CallStatistics, new CallStatistics());
		}
		
		String thisurl = null;
		String url = (String)session.getAttribute("com.renvabex.webclient#returnurl");
		
		// try to get return URL from parameter otherwise from headers
		thisurl = _map.get("returnurl");
		// The return URL is set only while none is stored: a local returnurl parameter wins, else
		// Referer, else Define.WSACTION. Example: no parameter and Referer /app/start stores
		// /app/start; a returnurl naming another host is rejected and the Referer is stored
		// instead.
		if (url == null) {
			url = _request.getHeader("Referer");
			if (url == null || url.trim().equals("")) {
				url = m_properties.getProperty("Define.WSACTION");
			}
		    //Store return URL;
		    session.setAttribute("com.renvabex.webclient#returnurl", thisurl != null && isLocalUrl(_request, thisurl) ? thisurl : url);
		}
	}
	
	/**
	 * Picks the entry function and timeout function. Without a URL mapping, or with path info of
	 * at most one character, the configured entry point and timeout apply; a matched mapping
	 * replaces the entry and clears the timeout function.
	 */
	private WebLaunchTarget getWebLaunchTarget(HttpServletRequest _request) {
		String f = m_properties.getEntryPoint();
		String timeOutFunc = m_properties.getEntryTimeout();

		if (m_urlpattern != null && _request.getPathInfo() != null && _request.getPathInfo().length() > 1) {
			// Path info /app/x is matched as app.x; slashes become dots to line up with the dotted
			// property keys.
			Matcher m = m_urlpattern.matcher(_request.getPathInfo().substring(1).replace('/', '.'));
			if (m.matches()) {
				// i is the group number of the current alternative's outer group, and a non-null
				// group marks the alternative that matched. Example: mapping app.* to Mod.*Fnc
				// with path /app/x gives groups app.x and x, and the template pieces Mod. and Fnc
				// join to Mod.xFnc.
				for (int i=1,ii=0;ii<m_urls.size();ii++) {
					if (m.group(i) != null) {
						f = "";
						timeOutFunc = null;
						int num = (Integer) m_urlsize.get(ii);
						String mm = (String) m_urls.get(ii);
						for (String s : mm.split("\\*")) {
							if (--num > 0) {
								f += s + m.group(++i);
							}
							else {
								f += s;
							}
						}
						break;
					}
					// Steps past all groups of an alternative that did not match.
					i += (Integer) m_urlsize.get(ii);
				}
			}
		}
		return new WebLaunchTarget(f, timeOutFunc);
	}

	private String[] getInitialFncArgs(HttpServletRequest _request, String plfunc) throws ServletException, JAXBException, IOException, SOAPException {
		// Default arguments are a single blank string, used for any body that is not XML or holds
		// no recognised function call.
		String[] fargs = new String[] { " " };
		// The specific WS content type is tested first; it also ends in +xml and would otherwise
		// reach the generic branch.
		if (_request.getContentLength() > 0 && _request.getContentType().equals("application/x-ws-plex+xml")) {
			
			try {
				Object obj = API.loadFromXML(keptBody(_request));
				if (obj instanceof PlexFunction) {
					fargs = API.PlexFunctionToStringArray(plfunc, (PlexFunction) obj);
				}
				else {
					throw new ServletException("Don't know how to handle this object: "+obj);
				}
			} catch (IOException e) {
				throw new ServletException(e);
			}
			
		}
		else if (_request.getContentLength() > 0 && (_request.getContentType().equals("text/xml") || _request.getContentType().endsWith("+xml"))) {
			// Generic XML is unmarshalled with SOAP and API bindings together, so both a bare
			// PlexFunction and a SOAP envelope are accepted.
			JAXBContextImpl jc = JAXBContextImpl.createContext();
			
			jc.addContext(new SOAPJAXBContext(jc));
			jc.addContext(API.getContext());
		
			Object ob = jc.createUnmarshaller().unmarshal(keptBody(_request));
			if (ob instanceof PlexFunction) {
				fargs = API.PlexFunctionToStringArray(plfunc, (PlexFunction) ob);
			}
			else if (ob instanceof SOAPEnvelope) {
					SOAPEnvelope soapenv = (SOAPEnvelope) ob;
					// Every PlexFunction child of the SOAP body is converted, and the last one
					// sets the arguments.
					Iterator iter = soapenv.getBody().getChildElements();
					while (iter.hasNext()) {
						Object child = iter.next();
						if (child instanceof PlexFunction) {
							fargs = API.PlexFunctionToStringArray(plfunc, (PlexFunction) child);
						}
					}
			}
		}
		return fargs;
	}
	
	/**
	 * Turns a request failure into a response. An HttpStatusCode sends its own status; with a
	 * WebSession the user is logged out, error details are stored in the HTTP session and an error
	 * page or redirect is sent; without one the error is logged and rethrown as ServletException.
	 */
	private void handleError(HttpServletRequest _request,
			HttpServletResponse _response, Map<String, String> _map, HttpSession session,
			String seskey, WebSession w_sess, Throwable x) throws ServletException {
		if (x instanceof HttpStatusCode) {
			try {
				((HttpStatusCode)x).servletResponse(_response);
			} catch (IOException e1) {
				WebPlexLog.errorLog(e1, "Error sending status code");
				WebPlexLog.errorLog(x, "HTTP Error status");
				throw new ServletException(x);
			}
		}
		else if (w_sess != null) {
			m_servlet.logout(_request, _response);
            WebPlexLog.errorLog(x,"ERROR webclientCallPlexFunction: error while handling request on session "+w_sess.getSessionID());
			try {
				session.setAttribute(seskey, null);
				session.setAttribute("java.lang.Throwable", x);
				session.setAttribute("java.lang.exception", x);
				session.setAttribute("com.renvabex.webclient#errormessage", x.toString());
				session.setAttribute("com.websydian.pka.servlet.errormessage", x.toString());
				session.setAttribute("com.renvabex.webclient#errorid", w_sess.getSessionID());
				session.setAttribute("com.websydian.pka.servlet.errorid", w_sess.getSessionID());				
				session.invalidate();
				// A configured error page receives the WebSession ID as sessid; otherwise an
				// ExceptionErrorPage is rendered directly.
				String error_page = m_properties.getErrorPageURL();
				if (error_page != null) {
					redirect(_map, _response, error_page + "?sessid=" + w_sess.getSessionID());
				}
				else {
					ExceptionErrorPage page = new ExceptionErrorPage(x, w_sess.getSessionID(), x.toString());   
					page.service(_map, _request, _response);
				}
			}
			catch (Exception ec) {
				// If the redirect or session handling fails, the built-in error page is tried once
				// more; an IO failure there surfaces the original error.
				try {
					ExceptionErrorPage page = new ExceptionErrorPage(x, w_sess.getSessionID(), x.toString());   
					page.service(_map, _request, _response);
				} catch (IOException e1) {								
					throw new ServletException(x);
				}
		    }              
		}
		else {
			WebPlexLog.errorLog(x,"ERROR webclientCallPlexFunction; no session ID available");
            throw new ServletException(x);
		}
	}
	
	/** True for a URL that stays on this server: relative, or absolute naming the request's host. */
	static boolean isLocalUrl(HttpServletRequest _request, String url) {
		try {
			URI uri = new URI(url);
			return uri.getHost() == null ? uri.getScheme() == null && uri.getRawAuthority() == null
				: uri.getHost().equalsIgnoreCase(_request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * JSON requests (_type=json) get a small script object whose main function sets keepsess and
	 * calls location.replace with the JSON-quoted URL; all others get a standard HTTP redirect.
	 */
	private void redirect(Map<String,String> _map, HttpServletResponse _response, String url) throws IOException {
		String _type = _map.get("_type");
		if (_type != null && _type.equals("json")) {
			_response.setContentType("application/json");
			PrintWriter p = _response.getWriter();
			p.println("{ main: function() {");
			p.println("  keepsess = true; ");
			p.println("location.replace(");
			p.println(JSONObject.quote(url));
			p.println("); } }");
		}
		else {
		_response.sendRedirect(url);
		}		
	}
	
	/**
	 * Stores the property file name that each later new WebSession receives; call it before the
	 * first request that creates a session.
	 */
	public void InitPlexRuntime(String _s) {
		WebPlexLog.traceLog("webclientCallPlexFunction DEBUG: InitPlexRuntime('"+_s+"')");
		m_propfile = _s;
	}
	
	/**
	 * Only traces the call; it releases nothing.
	 */
	public void DestroyPlexRuntime() {
		WebPlexLog.traceLog("webclientCallPlexFunction DEBUG: DestroyPlexRuntime()");
	}

	/**
	 * Returns the WebSession this servlet stored in the given HTTP session, or null if none is
	 * stored.
	 */
	public WebSession getWebSession(HttpSession session) {
		return (WebSession) session.getAttribute("com.renvabex.webplex.WebSession#" + m_servlet.getSessionID());	
	}
}

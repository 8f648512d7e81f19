/*
 * Cleans up web client sessions when the container destroys an HTTP session: it reads the servlet
 * object and the WebMultiSession stored as session attributes, the latter under a key that ends in
 * the servlet's session ID. It cleans up all web sessions while holding the semaphore of the
 * matching session, then logs the servlet out and removes its attribute once every session reports
 * finished.
 */
package com.renvabex.webclient.servletproxy;

import com.renvabex.util.IWebClientMultiSessionServlet;
import com.renvabex.webplex.WebPlexLog;
import com.renvabex.webplex.WebSession;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class WebMultiSessionListener implements HttpSessionListener {
	public WebMultiSessionListener() {
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionCreated(HttpSessionEvent se) {
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionDestroyed(HttpSessionEvent se) {
        HttpSession ses = se.getSession();
		IWebClientMultiSessionServlet isrv = (IWebClientMultiSessionServlet)ses.getAttribute(IWebClientMultiSessionServlet.class.getName());
	    WebMultiSession multiSession = (WebMultiSession) ses.getAttribute("com.renvabex.webplex.WebMultiSession#" + 
	            (null != isrv ? isrv.getSessionID() : ""));

	    WebSession webSession = null;
	    
		if (null != isrv)
		{
	        // The servlet's own session ID selects the WebSession whose semaphore guards the
	        // cleanup; if either object is missing, nothing is cleaned.
	        webSession = multiSession != null ? multiSession.getSessionBy(isrv.getSessionID()) : null;
	        
		
	        if (multiSession != null && webSession != null) {
	            boolean acquired = false;
	            try {
	            	WebPlexLog.traceLog("Try acquire session timeout " + webSession.getSemaphore());
	    			// The semaphore is held while cleanUpAll runs so cleanup does not overlap
	    			// other holders; if the wait is interrupted, cleanup still runs and nothing is
	    			// released.
	    			webSession.getSemaphore().acquire();
	    			acquired = true;
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}
		        try {
		  			multiSession.cleanUpAll();
		        }finally{
			       	WebPlexLog.traceLog("Release session timeout " + webSession.getSemaphore());
	   	            if (acquired)
	   	                webSession.getSemaphore().release();
		        }
	        }
		}
		
		// This runs even when cleanup was skipped; after cleanUpAll the map is empty,
		// allSessionIsFinished returns true, and logout follows with a null request and response.
		if (null != isrv && multiSession != null && multiSession.allSessionIsFinished () ) {
			isrv.logout(null, null);
			ses.removeAttribute(IWebClientMultiSessionServlet.class.getName());
		}

        WebPlexLog.infoLog("Session Timeout");
	}
}

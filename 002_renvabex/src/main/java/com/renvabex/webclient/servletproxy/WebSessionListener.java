/*
 * Cleans up when a servlet session is destroyed. The web client stored in the session supplies a
 * session ID, which locates the matching WebSession. That session's cleanUp runs while its
 * semaphore is held, and then the client is logged out and removed from the session. Session
 * creation needs no action.
 */
package com.renvabex.webclient.servletproxy;

import com.renvabex.util.IWebClientServlet;
import com.renvabex.webplex.WebPlexLog;
import com.renvabex.webplex.WebSession;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class WebSessionListener implements HttpSessionListener {

	public void sessionCreated(HttpSessionEvent event) {
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession hs = event.getSession();
		IWebClientServlet WebClient = (IWebClientServlet)hs.getAttribute(IWebClientServlet.class.getName());
		// Without a stored client the lookup key ends in "#" alone.
		WebSession websession = (WebSession)hs.getAttribute(WebSession.class.getName() + "#" + ((WebClient != null) ? WebClient.getSessionID() : ""));
		if(websession != null) {
			boolean acquired = false;
			try {
				WebPlexLog.traceLog("Try acquire session timeout " + websession.getSemaphore());
				// Holding the session semaphore keeps cleanUp from overlapping other holders;
				// finally releases it, once acquired, even if cleanUp throws.
				websession.getSemaphore().acquire();
				acquired = true;
				WebPlexLog.traceLog("Successful acquire session timeout " + websession.getSemaphore());
			} catch (InterruptedException e) {
				// If interrupted, cleanUp still runs, but without the semaphore and with no
				// release afterwards.
				e.printStackTrace();
			}
			try {
				websession.cleanUp();
			} finally {
				WebPlexLog.traceLog("Release session timeout " + websession.getSemaphore());
				if (acquired)
					websession.getSemaphore().release();
			}
		}
		if(WebClient != null)
			WebClient.logout(null, null);
		hs.removeAttribute(IWebClientServlet.class.getName());
		WebPlexLog.infoLog("Session Timeout");
	}

}

/*
 * Keeps the WebSession objects of one user in a HashMap keyed by session ID, with no
 * synchronization: startSession creates and registers a session, lookups and completion checks
 * read the map, and the cleanup methods call each session's cleanUp before dropping it from the
 * map. getSessions returns the map itself, so changes a caller makes affect this object.
 */
package com.renvabex.webclient.servletproxy;

import com.renvabex.webplex.ResourceLoader;
import com.renvabex.webplex.WebSession;
import com.cmfirstgroup.webclient.util.WebResourceInfo;

import java.util.HashMap;

import javax.servlet.ServletOutputStream;

public class WebMultiSession {

	private HashMap<String, WebSession> m_sessions = new HashMap<String, WebSession>();
	public void cleanUp()
	{
		cleanUpAll();
	}

	public void dumpStack(ServletOutputStream out) throws java.io.IOException
	{
		for (WebSession session : m_sessions.values()) {
			out.println(session.getSessionID());
			session.dumpStack(out);
		}
	}
	
	public WebSession startSession(
			ClassLoader attachedLoader, 
			ResourceLoader resourceLoader,
			String aFormName, 
			WebResourceInfo frameData,
			String inURL, 
			String deliveryMethod ) throws Throwable
	{
		WebSession session = new WebSession( attachedLoader, resourceLoader, 
				aFormName, frameData, inURL, deliveryMethod ); 
		// A session whose ID is already present replaces the earlier entry, which is not cleaned
		// up.
		m_sessions.put(session.getSessionID(), session );
		return session;		
	}

	public boolean hasCompleted()
	{
		// An empty map counts as not completed here, although allSessionIsFinished alone returns
		// true for it.
		return !m_sessions.isEmpty() && allSessionIsFinished();
	}
	

	public WebSession getSessionBy(String sessionId)
	{
		return m_sessions.get(sessionId);
	}
	
	public boolean allSessionIsFinished()
	{
		for (WebSession session : m_sessions.values()) {
			if (! session.hasCompleted()) return false;
		}
		return true;
	}
	
	private void removeSessionBy(String sessionId)
	{
		m_sessions.remove(sessionId);
	}
	
	public void cleanUpAll()
	{
		for (WebSession session : m_sessions.values()) {
			session.cleanUp();
		}
		m_sessions.clear();		
	}
	
	public void cleanUpByID(String sessionId)
	{
		WebSession session = getSessionBy(sessionId);
		// An unknown ID is ignored.
		if (session == null) return;
		session.cleanUp();
		removeSessionBy(sessionId);			
	}

	public HashMap<String, WebSession> getSessions() {
		return m_sessions;
	}
}

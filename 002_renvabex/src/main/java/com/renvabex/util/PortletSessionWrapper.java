/*
 * Presents a PortletSession as an HttpSession so servlet-style code can keep session state in a
 * portlet. Attribute calls, timing values, the ID and invalidation are forwarded to the portlet
 * session. The single-argument portlet calls used here work in portlet scope, not application
 * scope.
 */
package com.renvabex.util;

import java.util.Enumeration;

import javax.portlet.PortletSession;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class PortletSessionWrapper implements HttpSession {

	private PortletSession sess;

	public PortletSessionWrapper(PortletSession sess) {
		this.sess = sess;
	}

	public Object getAttribute(String name) {
		return sess.getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return sess.getAttributeNames();
	}

	public long getCreationTime() {
		return sess.getCreationTime();
	}

	public String getId() {
		return sess.getId();
	}

	public long getLastAccessedTime() {
		return sess.getLastAccessedTime();
	}

	public int getMaxInactiveInterval() {
		return sess.getMaxInactiveInterval();
	}

	/**
	 * A new context wrapper is created on each call.
	 */
	public ServletContext getServletContext() {
		return new PortletContextWrapper(sess.getPortletContext());
	}

	public HttpSessionContext getSessionContext() {
		return null;
	}

	/**
	 * The value-based methods never reach the portlet session: getValue and getValueNames return
	 * null, and putValue and removeValue do nothing, so data must go through the attribute
	 * methods.
	 */
	public Object getValue(String name) {
		return null;
	}

	public String[] getValueNames() {
		return null;
	}

	public void invalidate() {
		sess.invalidate();
	}

	public boolean isNew() {
		return sess.isNew();
	}

	public void putValue(String name, Object value) {
	}

	public void removeAttribute(String name) {
		sess.removeAttribute(name);
	}

	public void removeValue(String name) {
	}

	public void setAttribute(String name, Object value) {
		sess.setAttribute(name, value);
	}

	public void setMaxInactiveInterval(int interval) {
		sess.setMaxInactiveInterval(interval);
	}
}

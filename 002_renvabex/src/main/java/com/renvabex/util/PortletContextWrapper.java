/*
 * Lets code written against the servlet context interface run on a portlet context.
 * PortletRequestWrapper.getServletContext builds a new one on each call, so no state is kept here
 * beyond the wrapped context. Calls either forward to that context, give a fixed empty answer, or
 * throw. The class loader comes from this class itself.
 */
package com.renvabex.util;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortletContext;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * Presents a PortletContext as a ServletContext. What the portlet context has is delegated; the
 * versions are those of the portlet container. Servlet dispatchers and the servlet list are not
 * available (null or empty, as the servlet API allows), and the servlet-only configuration and
 * registration methods throw UnsupportedOperationException.
 */
public class PortletContextWrapper implements ServletContext {

	/**
	 * Set once by the constructor and read by every forwarding method. It is not checked for null,
	 * so a null context fails only at the first forwarded call, with a NullPointerException.
	 */
	private PortletContext ctx;

	public PortletContextWrapper(PortletContext ctx) {
		this.ctx = ctx;
	}

	public int getMajorVersion() {
		return ctx.getMajorVersion();
	}

	public int getMinorVersion() {
		return ctx.getMinorVersion();
	}

	/**
	 * The portlet context has one version pair, so the effective version is the same as the
	 * declared one.
	 */
	public int getEffectiveMajorVersion() {
		return ctx.getMajorVersion();
	}

	public int getEffectiveMinorVersion() {
		return ctx.getMinorVersion();
	}

	public String getMimeType(String file) {
		return ctx.getMimeType(file);
	}

	public Set<String> getResourcePaths(String path) {
		return ctx.getResourcePaths(path);
	}

	public URL getResource(String path) throws MalformedURLException {
		return ctx.getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		return ctx.getResourceAsStream(path);
	}

	public void log(String msg) {
		ctx.log(msg);
	}

	/**
	 * The servlet form puts the exception first, and the portlet log puts the message first, so
	 * the arguments are swapped here.
	 */
	public void log(Exception exception, String msg) {
		ctx.log(msg, exception);
	}

	public void log(String message, Throwable throwable) {
		ctx.log(message, throwable);
	}

	/**
	 * Returns whatever the portlet context gives, including null when it cannot map the path to a
	 * file.
	 */
	public String getRealPath(String path) {
		return ctx.getRealPath(path);
	}

	public String getServerInfo() {
		return ctx.getServerInfo();
	}

	public String getInitParameter(String name) {
		return ctx.getInitParameter(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return ctx.getInitParameterNames();
	}

	public Object getAttribute(String name) {
		return ctx.getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		return ctx.getAttributeNames();
	}

	public void setAttribute(String name, Object object) {
		ctx.setAttribute(name, object);
	}

	public void removeAttribute(String name) {
		ctx.removeAttribute(name);
	}

	/**
	 * The portlet application name stands in for the servlet context name.
	 */
	public String getServletContextName() {
		return ctx.getPortletContextName();
	}

	/**
	 * The portlet context offers no class loader, so this gives the loader that loaded this
	 * wrapper class. Classes loaded through it are the ones that loader can see.
	 */
	public ClassLoader getClassLoader() {
		return getClass().getClassLoader();
	}

	/**
	 * No other context can be reached from a portlet context, so callers always get null and must
	 * check for it.
	 */
	public ServletContext getContext(String uripath) {
		return null;
	}

	/**
	 * Portlet dispatchers have a different type from servlet dispatchers, so none is offered. A
	 * caller that forwards or includes must handle null.
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return null;
	}

	public Servlet getServlet(String name) {
		return null;
	}

	/**
	 * The enumerations are empty rather than null, so loops over them just do nothing.
	 */
	public Enumeration<Servlet> getServlets() {
		return Collections.emptyEnumeration();
	}

	public Enumeration<String> getServletNames() {
		return Collections.emptyEnumeration();
	}

	// Servlet-only: no portlet counterpart.
	public String getContextPath() { throw new UnsupportedOperationException(); }
	/**
	 * These throw unchecked exceptions, so a caller that uses them compiles but fails when the
	 * call runs.
	 */
	public String getVirtualServerName() { throw new UnsupportedOperationException(); }
	/**
	 * This throws instead of returning false, so a caller cannot tell a refused parameter from a
	 * missing feature.
	 */
	public boolean setInitParameter(String name, String value) { throw new UnsupportedOperationException(); }
	public ServletRegistration.Dynamic addServlet(String name, String className) { throw new UnsupportedOperationException(); }
	public ServletRegistration.Dynamic addServlet(String name, Servlet servlet) { throw new UnsupportedOperationException(); }
	public ServletRegistration.Dynamic addServlet(String name, Class<? extends Servlet> c) { throw new UnsupportedOperationException(); }
	public <T extends Servlet> T createServlet(Class<T> c) { throw new UnsupportedOperationException(); }
	public ServletRegistration getServletRegistration(String name) { throw new UnsupportedOperationException(); }
	public Map<String, ? extends ServletRegistration> getServletRegistrations() { throw new UnsupportedOperationException(); }
	public FilterRegistration.Dynamic addFilter(String name, String className) { throw new UnsupportedOperationException(); }
	public FilterRegistration.Dynamic addFilter(String name, Filter filter) { throw new UnsupportedOperationException(); }
	public FilterRegistration.Dynamic addFilter(String name, Class<? extends Filter> c) { throw new UnsupportedOperationException(); }
	public <T extends Filter> T createFilter(Class<T> c) { throw new UnsupportedOperationException(); }
	public FilterRegistration getFilterRegistration(String name) { throw new UnsupportedOperationException(); }
	public Map<String, ? extends FilterRegistration> getFilterRegistrations() { throw new UnsupportedOperationException(); }
	public SessionCookieConfig getSessionCookieConfig() { throw new UnsupportedOperationException(); }
	public void setSessionTrackingModes(Set<SessionTrackingMode> modes) { throw new UnsupportedOperationException(); }
	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() { throw new UnsupportedOperationException(); }
	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() { throw new UnsupportedOperationException(); }
	public void addListener(String className) { throw new UnsupportedOperationException(); }
	public <T extends EventListener> void addListener(T t) { throw new UnsupportedOperationException(); }
	public void addListener(Class<? extends EventListener> c) { throw new UnsupportedOperationException(); }
	public <T extends EventListener> T createListener(Class<T> c) { throw new UnsupportedOperationException(); }
	public JspConfigDescriptor getJspConfigDescriptor() { throw new UnsupportedOperationException(); }
	public void declareRoles(String... roles) { throw new UnsupportedOperationException(); }
}

/*
 * Lets servlet-style code read a portlet request through the HTTP servlet request interface. Most
 * getters forward to the wrapped request. The config supplies the portlet context for
 * getServletContext and getRealPath. Body methods, getMethod and the content details answer as if
 * there were no body, and subclasses override them. The static stream helper turns any body
 * InputStream into a servlet input stream for those subclasses. Values the portal does not pass on
 * get fixed answers, and async, login and multipart operations throw.
 */
package com.renvabex.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletConfig;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * Presents a portlet request as an HttpServletRequest. Headers are the request properties, the
 * session is the portlet session, and the request URI is the portlet application's context path
 * with no path info. This base has no request body, as in the render phase; the resource request
 * wrapper supplies one.
 */
public abstract class PortletRequestWrapper implements HttpServletRequest, IPortletRequestWrapper {

	/**
	 * Every forwarding method reads through this request. Subclasses cannot reach it and keep
	 * their own typed reference instead.
	 */
	private PortletRequest req;
	/**
	 * Kept for getPortletConfig and as the only source of the portlet context.
	 */
	private PortletConfig config;

	protected PortletRequestWrapper(PortletRequest req, PortletConfig config) {
		this.req = req;
		this.config = config;
	}

	public PortletConfig getPortletConfig() {
		return config;
	}

	public PortletSession getPortletSession() {
		return req.getPortletSession();
	}

	/**
	 * With create false and no session, null is passed through. Each call otherwise builds a new
	 * PortletSessionWrapper, so two calls give different objects over the same portlet session.
	 */
	public HttpSession getSession(boolean create) {
		PortletSession sess = req.getPortletSession(create);
		return sess == null ? null : new PortletSessionWrapper(sess);
	}

	public HttpSession getSession() {
		return getSession(true);
	}

	/**
	 * A new wrapper is made on each call, so callers should not compare contexts by identity.
	 */
	public ServletContext getServletContext() {
		return new PortletContextWrapper(config.getPortletContext());
	}

	/**
	 * This goes straight to the portlet context, so no wrapper object is made just to resolve a
	 * path.
	 */
	public String getRealPath(String path) {
		return config.getPortletContext().getRealPath(path);
	}

	public String getParameter(String name) {
		return req.getParameter(name);
	}

	public Enumeration<String> getParameterNames() {
		return req.getParameterNames();
	}

	public String[] getParameterValues(String name) {
		return req.getParameterValues(name);
	}

	public Map<String, String[]> getParameterMap() {
		return req.getParameterMap();
	}

	/**
	 * Headers are portlet request properties, so which names exist, and how many values each has,
	 * is whatever the portal exposes.
	 */
	public String getHeader(String name) {
		return req.getProperty(name);
	}

	public Enumeration<String> getHeaders(String name) {
		return req.getProperties(name);
	}

	public Enumeration<String> getHeaderNames() {
		return req.getPropertyNames();
	}

	/**
	 * An absent header gives -1. A value of "12" gives 12, and a value of "abc" throws
	 * NumberFormatException.
	 */
	public int getIntHeader(String name) {
		String value = getHeader(name);
		return value == null ? -1 : Integer.parseInt(value);
	}

	/**
	 * Only RFC 1123 dates parse. For example, "Thu, 1 Jan 1970 00:00:01 GMT" gives 1000. Any other
	 * form throws DateTimeParseException, and an absent header gives -1.
	 */
	public long getDateHeader(String name) {
		String value = getHeader(name);
		return value == null ? -1 : ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
	}

	public Cookie[] getCookies() {
		return req.getCookies();
	}

	public Object getAttribute(String name) {
		return req.getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		return req.getAttributeNames();
	}

	public void setAttribute(String name, Object o) {
		req.setAttribute(name, o);
	}

	public void removeAttribute(String name) {
		req.removeAttribute(name);
	}

	public String getAuthType() {
		return req.getAuthType();
	}

	public String getRemoteUser() {
		return req.getRemoteUser();
	}

	public boolean isUserInRole(String role) {
		return req.isUserInRole(role);
	}

	public Principal getUserPrincipal() {
		return req.getUserPrincipal();
	}

	public String getRequestedSessionId() {
		return req.getRequestedSessionId();
	}

	public boolean isRequestedSessionIdValid() {
		return req.isRequestedSessionIdValid();
	}

	public Locale getLocale() {
		return req.getLocale();
	}

	public Enumeration<Locale> getLocales() {
		return req.getLocales();
	}

	public boolean isSecure() {
		return req.isSecure();
	}

	public String getScheme() {
		return req.getScheme();
	}

	public String getServerName() {
		return req.getServerName();
	}

	public int getServerPort() {
		return req.getServerPort();
	}

	public String getContextPath() {
		return req.getContextPath();
	}

	/**
	 * The whole URI is the context path, so the servlet path is empty and the path info is null.
	 * With context path "/app", the URI is "/app" and the servlet path is "".
	 */
	public String getServletPath() {
		return "";
	}

	public String getPathInfo() {
		return null;
	}

	public String getRequestURI() {
		return req.getContextPath();
	}

	/**
	 * The port is always appended, even 80 or 443, and nothing follows the context path.
	 */
	public StringBuffer getRequestURL() {
		return new StringBuffer(getScheme()).append("://").append(getServerName()).append(':').append(getServerPort()).append(getRequestURI());
	}

	/**
	 * This is a fixed answer, because the base class models a request with no body.
	 * ResourceRequestWrapper replaces it with the real method.
	 */
	public String getMethod() {
		return "GET";
	}

	/**
	 * There is no body, so there is no encoding to report.
	 */
	public String getCharacterEncoding() {
		return null;
	}

	/**
	 * There is no body to decode.
	 */
	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
	}

	/**
	 * -1 means the length is unknown. getContentLengthLong calls this method, so a subclass
	 * override of it carries over to the long form.
	 */
	public int getContentLength() {
		return -1;
	}

	public long getContentLengthLong() {
		return getContentLength();
	}

	public String getContentType() {
		return null;
	}

	/**
	 * The stream is empty, so the first read returns -1.
	 */
	public ServletInputStream getInputStream() throws IOException {
		return stream(new ByteArrayInputStream(new byte[0]));
	}

	public BufferedReader getReader() throws IOException {
		return new BufferedReader(new StringReader(""));
	}

	/**
	 * Presents a body stream as a blocking ServletInputStream.
	 */
	protected static ServletInputStream stream(final InputStream in) {
		// The result is blocking only: reads go straight to the given stream, and no listener can
		// be set.
		return new ServletInputStream() {
			// This flag reflects only the latest read. It is false before any read, even on an
			// empty stream, and becomes true when a read returns -1.
			private boolean finished;

			public int read() throws IOException {
				int b = in.read();
				finished = b < 0;
				return b;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				// When len is 0, n is 0, which does not mark the stream as finished.
				int n = in.read(b, off, len);
				finished = n < 0;
				return n;
			}

			public boolean isFinished() {
				return finished;
			}

			// Reads block until data arrives, so the stream always reports ready.
			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
				throw new IllegalStateException("Not in async mode");
			}
		};
	}

	/**
	 * Servlet dispatch is not available through a portlet request. Callers must handle null.
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	public DispatcherType getDispatcherType() {
		return DispatcherType.REQUEST;
	}

	/**
	 * Both async checks are always false, which matches startAsync always throwing.
	 */
	public boolean isAsyncStarted() {
		return false;
	}

	public boolean isAsyncSupported() {
		return false;
	}

	// The portal does not pass these on: the values mean "unknown".
	public String getQueryString() { return null; }
	public String getPathTranslated() { return null; }
	public String getProtocol() { return null; }
	public String getRemoteAddr() { return null; }
	public String getRemoteHost() { return null; }
	/**
	 * Port getters give -1 and address getters give null, meaning unknown. They do not mean an
	 * empty address.
	 */
	public int getRemotePort() { return -1; }
	public String getLocalName() { return null; }
	public String getLocalAddr() { return null; }
	public int getLocalPort() { return -1; }
	/**
	 * The portal does not say how the session id arrived, so every source reports false.
	 */
	public boolean isRequestedSessionIdFromCookie() { return false; }
	public boolean isRequestedSessionIdFromURL() { return false; }
	public boolean isRequestedSessionIdFromUrl() { return false; }

	// Servlet-only operations, left to the portal.
	public String changeSessionId() { throw new UnsupportedOperationException(); }
	/**
	 * These throw UnsupportedOperationException, so servlet code that logs in or reads multipart
	 * parts fails when the call runs.
	 */
	public boolean authenticate(HttpServletResponse response) { throw new UnsupportedOperationException(); }
	public void login(String username, String password) { throw new UnsupportedOperationException(); }
	public void logout() { throw new UnsupportedOperationException(); }
	public Collection<Part> getParts() { throw new UnsupportedOperationException(); }
	public Part getPart(String name) { throw new UnsupportedOperationException(); }
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) { throw new UnsupportedOperationException(); }
	/**
	 * The async methods throw IllegalStateException, as the servlet API does for a request that
	 * does not support async. The other unsupported operations throw
	 * UnsupportedOperationException.
	 */
	public AsyncContext startAsync() { throw new IllegalStateException("Async not supported"); }
	public AsyncContext startAsync(ServletRequest request, ServletResponse response) { throw new IllegalStateException("Async not supported"); }
	public AsyncContext getAsyncContext() { throw new IllegalStateException("Async not started"); }
}

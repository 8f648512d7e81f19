/*
 * Contract that a servlet or portlet host supplies to the shared web client code, covering
 * properties, session IDs, logout, resource loading and URL building. ComponentResource calls
 * getBaseURL to build the query URLs it writes into rewritten CSS.
 */
package com.renvabex.util;

import com.renvabex.webclient.servlet.IWebClientProperties;
import com.renvabex.webclient.servletproxy.HttpStatusCode;
import com.renvabex.webplex.ResourceLoader;
import com.renvabex.webplex.WebSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IWebClientServlet {

	public IWebClientProperties getWebClientProperties();

	public String getSessionID();

	public void logout(HttpServletRequest request, HttpServletResponse response);

	public ResourceLoader getResourceLoader();

	public void beginSession(WebSession session) throws HttpStatusCode;

	public String newSessionID();

	public boolean isPortlet();

	public String getBaseURL();
}

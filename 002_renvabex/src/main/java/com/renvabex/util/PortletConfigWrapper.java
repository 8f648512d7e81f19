/*
 * Adapts a PortletConfig to the ServletConfig interface so servlet-oriented code can read init
 * parameters and a name from a portlet.
 */
package com.renvabex.util;

import java.util.Enumeration;

import javax.portlet.PortletConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class PortletConfigWrapper implements ServletConfig {

	private PortletConfig config;

	public PortletConfigWrapper(PortletConfig config) {
		this.config = config;
	}

	public String getInitParameter(String name) {
		return config.getInitParameter(name);
	}

	public Enumeration getInitParameterNames() {
		return config.getInitParameterNames();
	}

	/**
	 * Builds a new PortletContextWrapper on each call, so repeated calls give distinct objects for
	 * the same portlet context.
	 */
	public ServletContext getServletContext() {
		return new PortletContextWrapper(config.getPortletContext());
	}

	public String getServletName() {
		return config.getPortletName();
	}
}

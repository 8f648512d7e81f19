/*
 * Loads resources by name through the portlet context, giving portlet deployments the
 * ResourceLoader that the shared code expects.
 */
package com.renvabex.util;

import com.renvabex.webplex.ResourceLoader;

import java.io.InputStream;

import javax.portlet.PortletConfig;

public class PortletResourceLoader implements ResourceLoader {

	private PortletConfig config;

	public PortletResourceLoader(PortletConfig config) {
		this.config = config;
	}

	/**
	 * Returns null when the portlet context has no resource under that name.
	 */
	public InputStream getResourceAsStream(String resname) {
		return config.getPortletContext().getResourceAsStream(resname);
	}
}

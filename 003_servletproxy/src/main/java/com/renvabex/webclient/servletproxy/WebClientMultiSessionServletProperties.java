package com.renvabex.webclient.servletproxy;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Properties of the multi-session portlet; read the same way as WebClientServletProperties.
 */
public class WebClientMultiSessionServletProperties extends WebClientServletProperties {

	public WebClientMultiSessionServletProperties(ServletConfig config) throws ServletException {
		super(config);
	}
}

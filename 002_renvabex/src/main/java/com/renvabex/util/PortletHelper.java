/*
 * Static helpers that turn portlet requests and responses into servlet-style objects and create
 * portlet URLs. Each method handles only the render and resource phase types. For any other phase,
 * such as an action, it returns null, so callers must check the result.
 */
package com.renvabex.util;

import javax.portlet.PortletConfig;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortletHelper {

	/**
	 * Wraps a render or resource response in its matching HttpServletResponse adapter.
	 */
	public static HttpServletResponse responseFactory(PortletResponse response) {

		if (response instanceof RenderResponse) {
			return new RenderResponseWrapper((RenderResponse) response);
		}

		if (response instanceof ResourceResponse) {
			return new ResourceResponseWrapper((ResourceResponse) response);
		}

		return null;
	}

	/**
	 * Chooses the wrapper by phase type, as responseFactory does, and hands the portlet config to
	 * the wrapper along with the request.
	 */
	public static HttpServletRequest requestFactory(PortletRequest request, PortletConfig config) {

		if (request instanceof RenderRequest) {
			return new RenderRequestWrapper((RenderRequest) request, config);
		}

		if (request instanceof ResourceRequest) {
			return new ResourceRequestWrapper((ResourceRequest) request, config);
		}

		return null;
	}

	public static PortletURL createRenderURL(PortletResponse response) {

		if (response instanceof RenderResponse) {
			return ((RenderResponse) response).createRenderURL();
		}

		if (response instanceof ResourceResponse) {
			return ((ResourceResponse) response).createRenderURL();
		}

		return null;
	}

	public static PortletURL createActionURL(PortletResponse response) {

		if (response instanceof RenderResponse) {
			return ((RenderResponse) response).createActionURL();
		}

		if (response instanceof ResourceResponse) {
			return ((ResourceResponse) response).createActionURL();
		}

		return null;
	}

	/**
	 * Unlike the other URL helpers, this returns the URL already rendered as a String rather than
	 * as a PortletURL.
	 */
	public static String createResourceURL(PortletResponse response) {

		if (response instanceof RenderResponse) {
			return ((RenderResponse) response).createResourceURL().toString();
		}

		if (response instanceof ResourceResponse) {
			return ((ResourceResponse) response).createResourceURL().toString();
		}

		return null;
	}
}

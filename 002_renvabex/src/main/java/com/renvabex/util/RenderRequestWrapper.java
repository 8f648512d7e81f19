package com.renvabex.util;

import javax.portlet.PortletConfig;
import javax.portlet.RenderRequest;

/**
 * Presents a portlet render request as an HttpServletRequest; a render request has no body.
 */
public class RenderRequestWrapper extends PortletRequestWrapper {

	public RenderRequestWrapper(RenderRequest req, PortletConfig config) {
		super(req, config);
	}
}

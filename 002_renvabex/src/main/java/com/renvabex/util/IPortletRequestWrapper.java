/*
 * Lets wrapped request objects expose the portlet config and session they came from.
 */
package com.renvabex.util;

import javax.portlet.PortletConfig;
import javax.portlet.PortletSession;

public interface IPortletRequestWrapper {

	public PortletConfig getPortletConfig();
	public PortletSession getPortletSession();
}

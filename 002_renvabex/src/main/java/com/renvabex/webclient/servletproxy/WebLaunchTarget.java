/*
 * Holds two strings fixed at construction, readable within the package.
 */
package com.renvabex.webclient.servletproxy;

public class WebLaunchTarget {
	String m_func;
	String m_timeoutfnc;

	public
	WebLaunchTarget(String func, String timeoutfnc) {
		m_func = func;
		m_timeoutfnc = timeoutfnc;
	}
}

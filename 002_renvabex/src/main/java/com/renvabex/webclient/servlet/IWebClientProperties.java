package com.renvabex.webclient.servlet;

import java.util.Enumeration;

/**
 * The WebClient.properties settings a dispatcher reads.
 */
public interface IWebClientProperties {

	public Enumeration<?> propertyNames();

	public String getProperty(String key);

	/** webclient.encoding.httpbody, or null when unset. */
	public String getHTTPBodyEncoding();

	public String getCsvSeparator();

	public int getServletStatisticsLevel();

	public String getEntryPoint();

	/** webclient.entry.timeout, or null when unset. */
	public String getEntryTimeout();

	/** webclient.errorpage.url, or null when unset. */
	public String getErrorPageURL();
}

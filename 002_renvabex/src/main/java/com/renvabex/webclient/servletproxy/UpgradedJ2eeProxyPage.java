/*
 * Splash page shown in place of the application: an ErrorPage with fixed welcome text whose link
 * requests ?dl=WebClient.properties. service answers that request with the stored properties text
 * as a download. Requests without dl fall through to ErrorPage's own rendering. The two
 * constructors differ only in the page text.
 */
package com.renvabex.webclient.servletproxy;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpgradedJ2eeProxyPage extends ErrorPage implements ISplashPage
{
	/**
	 * Returned verbatim as the body of the download; set once by either constructor.
	 */
	String m_wcproperties;
	
	public UpgradedJ2eeProxyPage(String wcproperties)
	{
		super(
				"Welcome to WebClient i+",
				"<div style='width: 50%; margin-left: auto; margin-right: auto; border: 1px solid black; padding: 10px;'>" +
				"Congratulations! You have succesfully installed WebClient i+. WebClient uses a new property file format now," +
				" called <code>WebClient.properties</code>." +
				" Based on your existing <code>J2eeProxy.prop</code> file, we have automatically generated" +
				" the configuration files below:<p><ul>" +
				"<li><a href=\"?dl=WebClient.properties\"><code>WebClient.properties</code></a>" +
				"</ul><p>To finish configuring your application, please download this file and place it in the <code>src</code> folder"
				+ " of your Web Project (or another project that is on your application's classpath)."
				+ "You may then remove the J2eeProxy.prop file and restart your application.<p>"
				+ "<br><button onclick='window.location.reload();'>Reload page</button>"
				+ "</div>");
		m_wcproperties = wcproperties;
	}

	/**
	 * Page text for properties generated from server configuration, asking the user to fill in
	 * webclient.entry before restarting.
	 */
	public UpgradedJ2eeProxyPage(String wcproperties, boolean generated)
	{
		super(
				"Welcome to WebClient i+",
				"<div style='width: 50%; margin-left: auto; margin-right: auto; border: 1px solid black; padding: 10px;'>" +
				"Congratulations! You have succesfully installed WebClient i+. WebClient uses a new property file format now," +
				" called <code>WebClient.properties</code>." +
				" Based on your server configuration, we have automatically generated" +
				" a default version of the configuration files below:<p><ul>" +
				"<li><a href=\"?dl=WebClient.properties\"><code>WebClient.properties</code></a>" +
				"</ul><p>To finish configuring your application, please download this file and place it in the <code>src</code> folder"
				+ " of your Web Project (or another project that is on your application's classpath)."
				+ "Edit the file by specifying a value for the <code>webclient.entry</code> property"
				+ " and (optionally) set up a log file."
				+ " You may then publish and restart your application.<p>"
				+ "<br><button onclick='window.location.reload();'>Reload page</button>"
				+ "</div>");
		m_wcproperties = wcproperties;
	}

	@Override
	public void service(Map<String, String> parameters,
			HttpServletRequest req, HttpServletResponse resp)
		throws IOException
	{
		// The parameter comes from the link in the page body, which points back to the same URL
		// with dl set.
		if (parameters.containsKey("dl"))
		{
			String file = parameters.get("dl");
			// Only this exact name is served; any other dl value, e.g. dl=other.txt, gets status
			// 404 with no body written.
			if (file.equals("WebClient.properties"))
			{
                resp.setContentType("text/plain");
                // The attachment disposition makes browsers save the text as WebClient.properties
                // rather than display it.
                resp.setHeader("Content-disposition", "attachment; filename=" + file);
                resp.getWriter().write(m_wcproperties);
			}
			else
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
		else
			super.service(parameters, req, resp);
	}
}

package com.renvabex.webclient.servletproxy;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Represents a custom splash page service object
 * implementation.
 */
public interface ISplashPage
{
	/**
	 * Implementations write the complete response, whether a page or a file download.
	 */
	public void service(Map<String,String> parameters, HttpServletRequest req, HttpServletResponse resp)
		throws IOException;
}

/*
 * Checked exception carrying an HTTP status; servletResponse sends that status with the exception
 * message through sendError.
 */
package com.renvabex.webclient.servletproxy;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class HttpStatusCode extends Exception
{
	private int m_statuscode;
	
	public HttpStatusCode(int statuscode, String message)
	{
		super(message);
		m_statuscode = statuscode;
	}
	
	public void servletResponse(HttpServletResponse response)
		throws IOException
	{
		response.sendError(m_statuscode, getMessage());
	}
}

/*
 * Log4j appender that formats each event with its layout and writes it to the log of the servlet
 * captured at construction, adding the throwable when the event has one.
 */
package com.renvabex.webclient.servletproxy;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender that routes messages to the ServletContext.log
 * function. Must be used only during initialization of WebClientServlet!
 */
public class ServletAppender extends AppenderSkeleton
{
	private HttpServlet m_servlet;
	
	public ServletAppender()
		throws	ServletException
	{
		// A null result makes construction throw, so the appender can exist only while
		// getServletBeingInitialized returns a servlet.
		m_servlet = WebClientServlet.getServletBeingInitialized();
		if (m_servlet == null)
			throw new ServletException("The ServletAppender only works when initialized as part of WebClientServlet");
	}

	@Override
	protected void append(LoggingEvent event) {
	    String message = this.layout.format(event);
	    if (event.getThrowableInformation() == null)
	        m_servlet.log(message);
	    else
	        m_servlet.log(message, event.getThrowableInformation().getThrowable());
	}

	public void close() { }

	/**
	 * True because append calls layout.format, which needs a layout set.
	 */
	public boolean requiresLayout() { return true; }

}

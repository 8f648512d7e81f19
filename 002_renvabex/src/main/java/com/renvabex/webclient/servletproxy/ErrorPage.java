/*
 * Writes a complete HTML page: the title goes in both the head and a heading, and the body markup
 * follows as given. The parameters and request are not read.
 */
package com.renvabex.webclient.servletproxy;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page with a title and an HTML body, shown instead of the application.
 */
public class ErrorPage implements ISplashPage
{
	private String m_title;
	private String m_body;

	public ErrorPage(String title, String bodyHtml)
	{
		m_title = title;
		m_body = bodyHtml;
	}

	public void service(Map<String,String> parameters, HttpServletRequest req, HttpServletResponse resp)
		throws IOException
	{
		resp.setContentType("text/html");
		// The encoding is set before getWriter, so the writer encodes in UTF-8, which matches the
		// meta charset the page declares.
		resp.setCharacterEncoding("UTF-8");
		PrintWriter out = resp.getWriter();
		out.write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + m_title + "</title></head>\n"
				+ "<body><h2>" + m_title + "</h2>\n" + m_body + "\n</body></html>\n");
		out.flush();
	}
}

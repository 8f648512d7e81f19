package com.renvabex.webclient.servlet;

import com.cmfirstgroup.webclient.util.WebResponse;
import com.renvabex.webplex.WebRequest;
import com.renvabex.webplex.WebSession;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public abstract class AbstractServlet {

	/**
	 * Writes the page of the function on top of the session's frame stack.
	 */
	public static void renderResponse(WebRequest req, HttpServletResponse resp, WebSession session,
			IWebClientProperties props) throws IOException {
		String enc = props.getHTTPBodyEncoding();
		if (enc != null && enc.trim().length() != 0)
			resp.setCharacterEncoding(enc.trim());
		session.renderResponse(req, new WebResponse(resp));
	}
}

/*
 * Sends output, buffering, content type and URL encoding to the portlet render response. The
 * inherited base keeps headers and status and turns errors and redirects into text written through
 * getWriter here.
 */
package com.renvabex.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.RenderResponse;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;

/**
 * Presents a portlet render response through servlet-style response methods. The markup is a
 * fragment of the portal page, whose encoding, locale and length the portal sets, so those setters
 * do nothing.
 */
public class RenderResponseWrapper extends GenericResponseWrapper {
	private RenderResponse res;

	public RenderResponseWrapper(RenderResponse res) {
		this.res = res;
	}

	public void flushBuffer() throws IOException {
		res.flushBuffer();
	}

	public int getBufferSize() {
		return res.getBufferSize();
	}

	public String getCharacterEncoding() {
		return res.getCharacterEncoding();
	}

	public String getContentType() {
		return res.getContentType();
	}

	public Locale getLocale() {
		return res.getLocale();
	}

	public ServletOutputStream getOutputStream() throws IOException {
		// Each call wraps the same portlet output stream in a new OutputStreamWrapper.
		return new OutputStreamWrapper(res.getPortletOutputStream());
	}

	/**
	 * sendError and sendRedirect in the base write through this writer and then call flushBuffer.
	 */
	public PrintWriter getWriter() throws IOException {
		return res.getWriter();
	}

	public boolean isCommitted() {
		return res.isCommitted();
	}

	public void reset() {
		res.reset();
	}

	public void resetBuffer() {
		res.resetBuffer();
	}

	public void setBufferSize(int size) {
		res.setBufferSize(size);
	}

	public void setCharacterEncoding(String charset) {
	}

	public void setContentLength(int len) {
	}

	/**
	 * setHeader with Content-Type also reaches this method through the base.
	 */
	public void setContentType(String type) {
		res.setContentType(type);
	}

	public void setLocale(Locale loc) {
	}

	/**
	 * The cookie goes to the portal as a response property, and the portal decides whether to set
	 * it.
	 */
	public void addCookie(Cookie cookie) {
		res.addProperty(cookie);
	}

	public String encodeURL(String url) {
		return res.encodeURL(url);
	}

	public String encodeUrl(String url) {
		return res.encodeURL(url);
	}
}

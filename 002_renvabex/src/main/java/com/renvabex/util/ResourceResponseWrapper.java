/*
 * Adapts a portlet ResourceResponse to the servlet response methods, so servlet-style code can
 * produce resource output. Each method forwards to the response given to the constructor. Only two
 * calls are translated: the output stream, which is wrapped anew on every call, and cookies, which
 * become response properties.
 */
package com.renvabex.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.ResourceResponse;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;

public class ResourceResponseWrapper extends GenericResponseWrapper {
	private ResourceResponse res;

	public ResourceResponseWrapper(ResourceResponse res) {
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

	/**
	 * A new OutputStreamWrapper is created around the portlet output stream on every call.
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		return new OutputStreamWrapper (res.getPortletOutputStream());
	}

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
		res.setCharacterEncoding(charset);
	}

	public void setContentLength(int len) {
		res.setContentLength(len);
	}

	public void setContentType(String type) {
		res.setContentType(type);
	}

	public void setLocale(Locale loc) {
		res.setLocale(loc);
	}

	/**
	 * The portlet API sets cookies through addProperty, so the cookie is handed over there.
	 */
	public void addCookie(Cookie cookie) {
		res.addProperty(cookie);
	}

	public String encodeURL(String url) {
		return res.encodeURL(url);
	}

	/**
	 * The older spelling also calls encodeURL, so both names give the same result.
	 */
	public String encodeUrl(String url) {
		return res.encodeURL(url);
	}
	
	public ResourceResponse getResourceResponse() {
		return res;
	}

}

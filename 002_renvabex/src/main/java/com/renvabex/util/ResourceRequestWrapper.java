/*
 * Gives servlet code the real method and body of a portlet resource request, overriding the base
 * class's empty-body answers.
 */
package com.renvabex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.portlet.PortletConfig;
import javax.portlet.ResourceRequest;
import javax.servlet.ServletInputStream;

/**
 * Presents a portlet resource request as an HttpServletRequest, with its method and body.
 */
public class ResourceRequestWrapper extends PortletRequestWrapper {

	/**
	 * This is the same object the base class wraps, kept here as a ResourceRequest because only
	 * that type exposes the body methods.
	 */
	private ResourceRequest data;

	public ResourceRequestWrapper(ResourceRequest req, PortletConfig config) {
		super(req, config);
		data = req;
	}

	public String getMethod() {
		return data.getMethod();
	}

	public String getCharacterEncoding() {
		return data.getCharacterEncoding();
	}

	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		data.setCharacterEncoding(env);
	}

	/**
	 * The base getContentLengthLong calls this method, so it reports the same value.
	 */
	public int getContentLength() {
		return data.getContentLength();
	}

	public String getContentType() {
		return data.getContentType();
	}

	/**
	 * Each call wraps the portlet input stream with the base stream helper, so isFinished follows
	 * the latest read.
	 */
	public ServletInputStream getInputStream() throws IOException {
		return stream(data.getPortletInputStream());
	}

	public BufferedReader getReader() throws IOException {
		return data.getReader();
	}
}

package com.renvabex.util;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Base of the portlet response wrappers: the header, status, redirect and error part of
 * HttpServletResponse. A portlet response in the render or resource phase cannot carry these, so
 * headers and status are only kept here, a redirect is written as a script that replaces the page
 * location, and an error is written as text.
 */
public abstract class GenericResponseWrapper implements HttpServletResponse {

	private int status = SC_OK;
	private Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

	public void setContentLengthLong(long len) {
		setContentLength((int) len);
	}

	public boolean containsHeader(String name) {
		return headers.containsKey(name);
	}

	public String encodeRedirectURL(String url) {
		return encodeURL(url);
	}

	public String encodeRedirectUrl(String url) {
		return encodeURL(url);
	}

	public void sendError(int sc, String msg) throws IOException {
		status = sc;
		String text = "Error " + sc + (msg == null ? "" : ": " + msg);
		getWriter().print(text.replace("&", "&amp;").replace("<", "&lt;"));
		flushBuffer();
	}

	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	public void sendRedirect(String location) throws IOException {
		status = SC_FOUND;
		setHeader("Location", location);
		getWriter().print("<script type=\"text/javascript\">location.replace(" + JSONObject.quote(location) + ");</script>");
		flushBuffer();
	}

	public void setDateHeader(String name, long date) {
		setHeader(name, formatDate(date));
	}

	public void addDateHeader(String name, long date) {
		addHeader(name, formatDate(date));
	}

	/**
	 * As in servlet containers, setting Content-Type sets the response content type.
	 */
	public void setHeader(String name, String value) {
		if ("Content-Type".equalsIgnoreCase(name)) {
			setContentType(value);
		}
		headers.put(name, new ArrayList<String>(Collections.singletonList(value)));
	}

	public void addHeader(String name, String value) {
		headers.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, Integer.toString(value));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, Integer.toString(value));
	}

	public void setStatus(int sc) {
		status = sc;
	}

	/**
	 * The message is dropped, as the servlet API does for this deprecated form.
	 */
	public void setStatus(int sc, String sm) {
		status = sc;
	}

	public int getStatus() {
		return status;
	}

	public String getHeader(String name) {
		List<String> values = headers.get(name);
		return values == null ? null : values.get(0);
	}

	public Collection<String> getHeaders(String name) {
		List<String> values = headers.get(name);
		return values == null ? Collections.<String>emptyList() : new ArrayList<String>(values);
	}

	public Collection<String> getHeaderNames() {
		return new ArrayList<String>(headers.keySet());
	}

	private static String formatDate(long date) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC));
	}
}

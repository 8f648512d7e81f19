package com.renvabex.webplex;

import java.io.InputStream;

import javax.servlet.GenericServlet;

/**
 * Reads resources through the servlet's context, so names are paths in the web application
 * (for example "/WEB-INF/obclient.properties"), not class-path names.
 */
public class ServletResourceLoader implements ResourceLoader
{
    private final GenericServlet m_servlet;

    /** The servlet must have been initialised, as its context is read on each call. */
    public ServletResourceLoader(GenericServlet servlet)
    {
        m_servlet = servlet;
    }

    public InputStream getResourceAsStream(String name)
    {
        return m_servlet.getServletContext().getResourceAsStream(name);
    }
}

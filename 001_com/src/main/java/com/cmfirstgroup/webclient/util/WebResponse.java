/*
 * A thin wrapper over the servlet response: both methods pass straight through, so writer and
 * content-type rules are the container's.
 */
package com.cmfirstgroup.webclient.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * The response a panel renders its page into.
 */
public class WebResponse
{
    private final HttpServletResponse m_response;

    public WebResponse(HttpServletResponse response)
    {
        m_response = response;
    }

    public PrintWriter getWriter() throws IOException
    {
        return m_response.getWriter();
    }

    public void setContentType(String type)
    {
        m_response.setContentType(type);
    }
}

package com.renvabex.webclient.servletproxy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The servlet as it runs after a passed licence check: super.init refuses the licence (the
 * stand-in grants none) and installs the error page; requests then go to a CallWebClientFunction
 * set up as init sets it up after a passed check.
 */
public class PassedCheckServlet extends WebClientServlet
{
    CallWebClientFunction m_call;

    public void init(ServletConfig cfg) throws ServletException
    {
        super.init(cfg);
        m_call = new CallWebClientFunction(0, Logger.getLogger("com.renvabex.webclient"), this);
        m_call.InitPlexRuntime(((WebClientServletProperties) getWebClientProperties()).getPlexPropertyFileName());
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        Map<String, String> parms = new HashMap<>();
        for (String name : req.getParameterMap().keySet())
            parms.put(name, req.getParameter(name));
        m_call.CallWebClientFunction(req, resp, parms);
    }
}

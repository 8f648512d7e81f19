package com.renvabex.webplex;

import java.util.Map;

/**
 * One browser request: the user agent and the request parameters.
 */
public class WebRequest
{
    public String mUserAgent;
    public Map<String, String> m_map;

    public WebRequest()
    {
    }
}

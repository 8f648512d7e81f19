package com.renvabex.webclient;

import com.renvabex.webplex.WebPanel;

/**
 * A function that runs in the web client.
 */
public interface IWebFunction
{
    /** The function's panel, or null when it has none. */
    WebPanel getWebPanel();

    /** The calling function, or null. */
    IWebFunction getWebCaller();

    boolean hasReturned();
}

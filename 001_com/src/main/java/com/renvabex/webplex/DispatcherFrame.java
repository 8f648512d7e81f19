package com.renvabex.webplex;

import com.renvabex.webclient.IWebFunction;

/**
 * Marks a point where the stack is unwound only to let the front end render (a manually rendered
 * panel): it takes no input, and resuming it just goes on with the frame below.
 */
public class DispatcherFrame extends WebFrame
{
    public DispatcherFrame(IWebFunction fn)
    {
        super(fn);
    }

    public boolean userInput(WebRequest req)
    {
        return false;
    }

    public Object resume()
    {
        return null;
    }

    @Override
    public String toString()
    {
        return "<dispatcher>";
    }
}

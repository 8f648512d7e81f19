package com.renvabex.webplex;

import com.renvabex.webclient.IWebFunction;

/**
 * A suspended step of a function, kept on the session's frame stack until the browser answers.
 */
public abstract class WebFrame
{
    private final IWebFunction m_function;

    public WebFrame(IWebFunction fn)
    {
        m_function = fn;
    }

    /** The suspended function, or null. */
    public IWebFunction getFunction()
    {
        return m_function;
    }

    /** Applies the request; true when the frame must be resumed. */
    public abstract boolean userInput(WebRequest req);

    /** Continues the suspended step. */
    public abstract Object resume();
}

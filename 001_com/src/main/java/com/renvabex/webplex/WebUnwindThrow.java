package com.renvabex.webplex;

/**
 * Unwinds the Java stack when a function has to wait for the browser. The outermost throw carries
 * the outermost frame; getInner() leads to the deeper frames.
 */
public class WebUnwindThrow extends RuntimeException
{
    private final WebFrame m_frame;
    private final WebUnwindThrow m_inner;

    public WebUnwindThrow(WebFrame frame, WebUnwindThrow inner)
    {
        super(String.valueOf(frame));
        m_frame = frame;
        m_inner = inner;
    }

    public WebFrame getFrame()
    {
        return m_frame;
    }

    public WebUnwindThrow getInner()
    {
        return m_inner;
    }
}

package com.renvabex.webplex;

import com.renvabex.webclient.IWebFunction;

/**
 * Base of the frames that wait on a panel; panels' events handlers receive them.
 */
public abstract class PlexFrame extends WebFrame
{
    protected PlexFrame(IWebFunction fn)
    {
        super(fn);
    }
}

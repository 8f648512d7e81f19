package com.cmfirstgroup.webclient.util;

/**
 * User-storage keys of a web session.
 */
public final class WebSession2
{
    /** Key of the session's java.util.Stack of WebFrame; the top frame is the one displayed. */
    public static final String UsrStg_STACK = "com.cmfirstgroup.webclient.util.WebSession2#STACK";

    private WebSession2()
    {
    }
}

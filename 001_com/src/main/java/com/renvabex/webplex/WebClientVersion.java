package com.renvabex.webplex;

/**
 * Version of the web client, printed as "v" + MAJOR + "." + MINOR + REVISION.
 */
public final class WebClientVersion
{
    public static final int MAJOR = 1;
    public static final int MINOR = 0;
    /** Printed straight after MINOR, so it carries its own separator. */
    public static final String REVISION = ".0";

    private WebClientVersion()
    {
    }
}

// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.common;

import java.io.InputStream;
import java.net.URISyntaxException;

/** Resolves licence resources; the host installs one globally. */
public abstract class ResourceLoader
{
    private static ResourceLoader s_loader;

    public static void setLoader(ResourceLoader loader)
    {
        s_loader = loader;
    }

    protected abstract String getRealPath_v(String path) throws URISyntaxException;

    protected abstract InputStream getFileAsStream_v(String path);

    protected abstract InputStream getResourceAsStream_v(String path);
}

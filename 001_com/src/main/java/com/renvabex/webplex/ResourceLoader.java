package com.renvabex.webplex;

import java.io.InputStream;

/**
 * Reads a resource of the hosting web or portlet application.
 */
public interface ResourceLoader
{
    /** Returns null when the resource does not exist. */
    InputStream getResourceAsStream(String name);
}

package com.renvabex.webplex;

import GarriLia.ObEnvironment.GarriLiaOptions;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Run options of a web application, read from a properties file given by URL.
 */
public class WebRunOptions extends GarriLiaOptions
{
    public WebRunOptions()
    {
        super();
    }

    /** Keys missing here are looked up in defaults. */
    public WebRunOptions(Properties defaults)
    {
        super(defaults);
    }

    /**
     * Adds the properties read from url to these options.
     * @return true; a read failure is thrown instead
     */
    public boolean load(URL url) throws IOException
    {
        try (InputStream in = url.openStream()) {
            load(in);
        }
        return true;
    }

    /** Writes one "key=value" line of an options file. */
    protected void createPropertyLine(String key, String value, BufferedWriter w) throws IOException
    {
        w.write(key + "=" + value);
        w.newLine();
    }

    /**
     * Returns a new instance of the same class (through its (Properties) constructor) holding
     * the same entries, defaults included, so neither object sees later changes to the other.
     */
    public WebRunOptions cloneCOW()
    {
        WebRunOptions copy;
        try {
            copy = getClass().getConstructor(Properties.class).newInstance(new Properties());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy run options " + getClass().getName(), e);
        }
        for (String key : stringPropertyNames()) {
            copy.put(key, super.getProperty(key));
        }
        return copy;
    }

    /** Drops every entry. */
    public void clearReferences()
    {
        clear();
    }
}

package com.renvabex.webplex;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The run options of an application, the place they were loaded from, and its cache of
 * loaded resource files.
 */
public class WebApplicationResourceSet
{
    private static final String s_defaultResPath = "obclient.properties";

    private final WebRunOptions m_runOptions;
    private final String m_pathName;
    private final Map<String, Map<String, Properties>> m_resourceFiles =
        new HashMap<String, Map<String, Properties>>();

    private WebApplicationResourceSet(WebRunOptions runOptions, String pathName)
    {
        m_runOptions = runOptions;
        m_pathName = pathName;
    }

    /**
     * Creates optionsClass (a WebRunOptions) and loads it from resPath, which is a URL, a file
     * path or a class-path resource name ("obclient.properties" when null or empty). A file that
     * cannot be found is logged and leaves the options empty. The options are created through
     * their (Properties) constructor, with no defaults: WebGarriLiaOptions' no-arg constructor
     * sets up legacy SSL handlers, which fails on current JVMs when no application is active yet.
     */
    public static WebApplicationResourceSet Load(String resPath, Class<?> optionsClass)
    {
        if (resPath == null || resPath.length() == 0)
            resPath = s_defaultResPath;
        WebRunOptions options;
        try {
            options = (WebRunOptions) optionsClass.getConstructor(Properties.class).newInstance(new Properties());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create run options " + optionsClass, e);
        }
        String pathName = "";
        URL url = findOptionsFile(resPath);
        if (url == null) {
            WebPlexLog.errorLog("Run options file not found: " + resPath);
        } else {
            try {
                options.load(url);
            } catch (IOException e) {
                WebPlexLog.errorLog(e, "Cannot read run options " + url);
            }
            String s = url.toExternalForm();
            pathName = s.substring(0, s.lastIndexOf('/') + 1);
        }
        String resourcePath = options.getProperty("webclient.resourcepath");
        if (resourcePath != null && resourcePath.trim().length() > 0)
            pathName = resourcePath.trim();
        WebPlexLog.traceLog("WebApplicationResourceSet: loaded " + url + ", path " + pathName);
        return new WebApplicationResourceSet(options, pathName);
    }

    private static URL findOptionsFile(String resPath)
    {
        if (resPath.indexOf(':') > 1) { // a URL; "C:..." is a Windows file path
            try {
                return new URL(resPath);
            } catch (MalformedURLException e) {
                // not a URL after all
            }
        }
        File file = new File(resPath);
        if (file.isFile()) {
            try {
                return file.toURI().toURL();
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return findResource(resPath.startsWith("/") ? resPath.substring(1) : resPath);
    }

    /** Looks name up with the thread's context class loader, then with this class's loader. */
    private static URL findResource(String name)
    {
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        URL url = ctx != null ? ctx.getResource(name) : null;
        if (url == null && WebApplicationResourceSet.class.getClassLoader() != null)
            url = WebApplicationResourceSet.class.getClassLoader().getResource(name);
        return url;
    }

    public WebRunOptions getRunOptions()
    {
        return m_runOptions;
    }

    /**
     * Whitespace-separated folders (paths or URLs) holding the options file: the run option
     * webclient.resourcepath, else the folder of the loaded file, else "".
     */
    public String getPathName()
    {
        return m_pathName;
    }

    /** The cache of resource files for one locale and extension, keyed "pkgname/name". */
    public synchronized Map<String, Properties> getLoadedResourceFiles(Locale locale, String extension)
    {
        String key = locale + "|" + extension;
        Map<String, Properties> files = m_resourceFiles.get(key);
        if (files == null) {
            files = new HashMap<String, Properties>();
            m_resourceFiles.put(key, files);
        }
        return files;
    }

    /**
     * Finds the class-path resource "pkgName/name[_locale].extension". With localisation enabled
     * the names tried are name_lang_country_variant, name_lang_country, name_lang, then name;
     * otherwise only name.
     * @throws IOException when none exists
     */
    public static URL loadResourceFile(Locale locale, String name, String pkgName,
                                       String extension, boolean localizationEnabled) throws IOException
    {
        String base = (pkgName == null || pkgName.length() == 0) ? name : pkgName + "/" + name;
        if (base.startsWith("/"))
            base = base.substring(1);
        List<String> suffixes = new ArrayList<String>();
        if (localizationEnabled && locale != null) {
            String lang = locale.getLanguage(), country = locale.getCountry(), variant = locale.getVariant();
            if (variant.length() > 0)
                suffixes.add("_" + lang + "_" + country + "_" + variant);
            if (country.length() > 0)
                suffixes.add("_" + lang + "_" + country);
            if (lang.length() > 0)
                suffixes.add("_" + lang);
        }
        suffixes.add("");
        for (String suffix : suffixes) {
            URL url = findResource(base + suffix + "." + extension);
            if (url != null)
                return url;
        }
        throw new IOException("Resource not found: " + base + "." + extension + " (locale " + locale + ")");
    }
}

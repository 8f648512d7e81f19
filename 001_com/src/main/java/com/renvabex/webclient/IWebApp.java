package com.renvabex.webclient;

import com.renvabex.webplex.WebAlert;
import com.renvabex.webplex.WebPanel;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The running web application as seen by functions, panels and the call manager.
 */
public interface IWebApp
{
    /** The resource "pkgname/name" with the given extension, through the application's cache. */
    Properties getResourceFile(Locale l, String name, String pkgname, String extension);

    boolean isLocalizationEnabled();

    Locale getLocale();

    boolean isTranslatableProperty(String property);

    boolean getHasManualRendered();

    void setHasManualRendered(boolean hasManualRendered);

    /** The panel of the function that made the current call (the MDI container of an MDI child). */
    WebPanel getCallingPanel();

    void setCallingPanel(WebPanel panel);

    IWebFunction getCurrentWebFunction();

    IWebFunction getDisplayedWebFunction();

    /** Alerts no panel has taken yet; the list is changed in place. */
    List<WebAlert> getAlerts();
}

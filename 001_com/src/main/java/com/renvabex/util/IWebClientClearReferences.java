package com.renvabex.util;

/**
 * A user-storage value that releases its references when its application is cleared
 * (WebClientApp.clearReferences).
 */
public interface IWebClientClearReferences
{
    void clearReferences();
}

/*
 * Message log that keeps no state: the constructor ignores its arguments, both clear methods do
 * nothing, and addMessage only writes each message to the WebPlex trace log.
 */
package com.renvabex.webclient.ctrl;

import GarriLia.ObFunction.ObClientApp;

import com.renvabex.webclient.gui.WebComponent;
import com.renvabex.webplex.WebPlexLog;

public class WebObMessageLog
{
    public WebObMessageLog(WebComponent verb,
        ObClientApp app)
    {
    }

    public final void clearReferences()
    {
    }

    public final void clearMessages()
    {
    }

    public void addMessage(String message)
    {
        WebPlexLog.traceLog("DEBUG WebMessageLog: message " + message);
    }
}

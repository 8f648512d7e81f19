package com.renvabex.webclient;

import com.renvabex.webplex.WebAlert;

/**
 * Shows an alert: type "Enquiry" for an enquiry, else "Alert".
 */
public class AlertAction extends Action
{
    public AlertAction(WebAlert alert, IWebFunction function)
    {
        super("enquiry".equals(alert.getKind()) ? "Enquiry" : "Alert", alert);
    }

    public WebAlert getAlert()
    {
        return (WebAlert) getArg();
    }
}

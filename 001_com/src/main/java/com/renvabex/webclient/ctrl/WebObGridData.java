/*
 * Grid control for this family, registered as "Grid" with the WebGrid template. The three export
 * hooks take the HttpServletRequest that the application keeps in user storage under that class's
 * name. They parse JSON arrays from its colvis, gridstate and rowvis parameters, so such a request
 * must be stored before an export runs.
 */
package com.renvabex.webclient.ctrl;

import GarriLia.ObFunction.ObApplication;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebGridData;
import org.json.JSONArray;
import org.json.JSONException;

import javax.servlet.http.HttpServletRequest;

public class WebObGridData extends WebGridData
{
    // code to register our class with the main WebPlex server
    static
    {
        WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Grid",
            new WebCtrlType() {
                @Override
                public WebCtrlData make(int id, WebCtrlData parent) {
                    return new WebObGridData(id, parent);
                } } );
    }

    public WebObGridData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }

    public String getDefaultTemplate()
    {
        return "WebGrid";
    }

    @Override
    protected JSONArray getColVisArrayForExport() throws JSONException {
        HttpServletRequest req = (HttpServletRequest)ObApplication.findApp().getFromUserStorage(HttpServletRequest.class.getName());
        return new JSONArray(req.getParameter("colvis"));
    }
    
    @Override
    protected JSONArray getGridStateArrayForExport() throws JSONException {
        HttpServletRequest req = (HttpServletRequest)ObApplication.findApp().getFromUserStorage(HttpServletRequest.class.getName());
        return new JSONArray(req.getParameter("gridstate"));
    }
    
    @Override
    protected JSONArray getRowVisArrayForExport() throws JSONException {
        HttpServletRequest req = (HttpServletRequest)ObApplication.findApp().getFromUserStorage(HttpServletRequest.class.getName());
        // A blank rowvis parameter returns null instead of being parsed, whereas blank colvis or
        // gridstate values go to the JSONArray parser, which throws JSONException.
        if (req.getParameter("rowvis").trim().length() == 0) {
            return null;
        }
        return new JSONArray(req.getParameter("rowvis"));
    }
}

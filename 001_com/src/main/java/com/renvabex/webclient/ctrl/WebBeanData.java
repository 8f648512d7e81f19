package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A control driven by named variables (an advanced control such as a slider or progress bar). The
 * page gets the plain variables as JSON in the element's data-vars attribute.
 */
public class WebBeanData extends WebCtrlData
{
    private final Map<String, Object> m_vars = new HashMap<>();

    public WebBeanData(int ctrlID, WebCtrlData parent)
    {
        super(ctrlID, parent);
    }

    public void setVar(String name, Object value)
    {
        m_vars.put(name, value);
    }

    public Object getVar(String name)
    {
        return m_vars.get(name);
    }

    public String getDefaultTemplate()
    {
        return "WebBean";
    }

    protected void fill(Map<String, String> values)
    {
        super.fill(values);
        JSONObject vars = new JSONObject();
        for (Map.Entry<String, Object> e : m_vars.entrySet())
        {
            Object v = e.getValue();
            if (v instanceof Number || v instanceof String || v instanceof Boolean || v instanceof JSONObject)
                vars.put(e.getKey(), v);
        }
        values.put("vars", esc(vars.toString()));
    }
}

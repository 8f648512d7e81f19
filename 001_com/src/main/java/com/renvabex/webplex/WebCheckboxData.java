package com.renvabex.webplex;

import java.util.Map;

/**
 * A check box. Its value is the design property "ButtonValue" (default "Y") when checked and
 * "UncheckedValue" (default "N") when not.
 */
public class WebCheckboxData extends WebEditData
{
    /** The value last written to the client, kept by subclasses to detect changes. */
    protected String m_value;

    public WebCheckboxData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }

    private String checkedValue()
    {
        String value = getProperty("ButtonValue");
        return value == null ? "Y" : value;
    }

    /**
     * A posted form checks the box when its parameter is present and clears it when absent.
     */
    public void readInput(Map<String, String> params)
    {
        if (params.isEmpty() || !acceptsInput())
            return;
        String unchecked = getProperty("UncheckedValue");
        setValue(params.containsKey(getNameID()) ? checkedValue() : unchecked == null ? "N" : unchecked);
    }

    protected void fill(Map<String, String> values)
    {
        super.fill(values);
        values.put("checked", getValue().equals(checkedValue()) ? " checked" : "");
    }
}

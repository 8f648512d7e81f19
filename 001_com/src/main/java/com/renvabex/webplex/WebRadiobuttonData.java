package com.renvabex.webplex;

import java.util.Map;

/**
 * A radio button. The buttons of a group share a value; a button is checked when that value is its
 * own "ButtonValue". The buttons with the same design name form a group, posted under that name;
 * unnamed buttons form one group per parent, posted as the parent's name ID followed by ".radio".
 */
public class WebRadiobuttonData extends WebEditData
{
    /** The value last written to the client, kept by subclasses to detect changes. */
    protected String m_value;
    /** This button's own value. */
    protected String m_buttonvalue;
    private String m_group;

    public WebRadiobuttonData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }

    public void setProperty(String key, String value)
    {
        super.setProperty(key, value);
        if (key.equals("ButtonValue"))
            m_buttonvalue = value;
        if (key.equals("Name"))
            m_group = value;
    }

    private String group()
    {
        if (m_group != null)
            return m_group;
        return (getParent() == null ? "" : getParent().getNameID()) + ".radio";
    }

    public void readInput(Map<String, String> params)
    {
        String value = params.get(group());
        if (value != null && acceptsInput())
            setValue(value);
    }

    protected void fill(Map<String, String> values)
    {
        super.fill(values);
        values.put("group", esc(group()));
        values.put("buttonvalue", esc(m_buttonvalue));
        values.put("checked", getValue().equals(m_buttonvalue) ? " checked" : "");
    }
}

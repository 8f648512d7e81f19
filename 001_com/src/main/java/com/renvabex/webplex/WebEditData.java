package com.renvabex.webplex;

import com.renvabex.webclient.IField;

import java.util.Map;

/**
 * A control holding a text value; the base of the entry controls.
 */
public class WebEditData extends WebCtrlData
{
    private String m_text;
    private IField m_valueField;

    public WebEditData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }

    /**
     * The value; until one is set, the design property "Value", else "".
     */
    public String getValue()
    {
        if (m_text != null)
            return m_text;
        String value = getProperty("Value");
        return value == null ? "" : value;
    }

    public void setValue(String value)
    {
        m_text = value;
    }

    public IField getValueField()
    {
        return m_valueField;
    }

    public void setValueField(IField field)
    {
        m_valueField = field;
    }

    /**
     * Empty date, time and timestamp fields show as blank instead of their empty value.
     */
    public boolean displaysAsBlank(IField field, String value)
    {
        return field != null && field.isEmpty() && (field.isDate() || field.isTime() || field.isTimeStamp());
    }

    public void readInput(Map<String, String> params)
    {
        String value = params.get(getNameID());
        if (value != null && acceptsInput())
            setValue(value);
    }

    protected void fill(Map<String, String> values)
    {
        super.fill(values);
        String length = getProperty("Length");
        values.put("value", esc(getValue()));
        values.put("length", length == null ? "" : " maxlength=\"" + esc(length) + "\"");
    }
}

/*
 * A drop-down list whose options are kept in insertion order; the value itself comes from
 * WebEditData, so setValue and readInput decide which option is selected and fill writes the
 * options markup into the "options" placeholder.
 */
package com.renvabex.webplex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A drop-down list whose value is the selected option's value.
 */
public class WebComboData extends WebEditData
{
    /** An option: the text shown and the value it stands for. */
    public static class ComboOption
    {
        final String m_display;
        final String m_value;

        public ComboOption(String display, String value)
        {
            m_display = display;
            m_value = value;
        }
    }

    protected List<ComboOption> m_options = new ArrayList<>();

    public WebComboData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }

    public void addValuePair(Object display, Object value)
    {
        // String.valueOf turns a null display or value into the text "null" instead of failing.
        m_options.add(new ComboOption(String.valueOf(display), String.valueOf(value)));
    }

    public void clearValues()
    {
        m_options.clear();
    }

    public void removeValues(String value)
    {
        // Drops every option with that value, so duplicates go together.
        m_options.removeIf(o -> o.m_value.equals(value));
    }

    protected void fill(Map<String, String> values)
    {
        super.fill(values);
        StringBuilder options = new StringBuilder();
        // The raw value is compared before escaping; every option whose value equals getValue() is
        // marked selected.
        for (ComboOption o : m_options)
            options.append("<option value=\"").append(esc(o.m_value)).append('"')
                .append(o.m_value.equals(getValue()) ? " selected>" : ">").append(esc(o.m_display)).append("</option>");
        values.put("options", options.toString());
    }
}

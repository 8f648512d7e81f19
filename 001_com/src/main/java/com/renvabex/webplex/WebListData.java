/*
 * A list box whose selection is an array of option values kept apart from the single WebEditData
 * value. readInput splits the posted string on commas into that array, and fill marks each
 * matching option and writes the joined selection into the "value" placeholder.
 */
package com.renvabex.webplex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A list box: options plus the selected option values, posted comma-separated.
 */
public class WebListData extends WebEditData
{
    /** An option: the text shown and the value selected. */
    public static class ListOption
    {
        final String m_name;
        final String m_value;

        public ListOption(String name, String value)
        {
            m_name = name;
            m_value = value;
        }
    }

    protected List<ListOption> m_options = new ArrayList<>();
    /**
     * Null means nothing is selected; fill then renders no option as selected.
     */
    private String[] m_selected;

    public WebListData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }

    public void addValuePair(Object name, Object value)
    {
        m_options.add(new ListOption(String.valueOf(name), String.valueOf(value)));
    }

    public void clearValues()
    {
        m_options.clear();
    }

    public void removeValues(String value)
    {
        m_options.removeIf(o -> o.m_value.equals(value));
    }

    /** Sets the selected values; null is no selection. */
    public void setMultipleValues(String[] values)
    {
        m_selected = values;
    }

    public String[] getValues()
    {
        return m_selected;
    }

    public void readInput(Map<String, String> params)
    {
        String value = params.get(getNameID());
        // An empty posted string clears the selection, and split drops trailing empty parts, so
        // "a,b," gives ["a", "b"].
        if (value != null && acceptsInput())
            setMultipleValues(value.isEmpty() ? null : value.split(","));
    }

    protected void fill(Map<String, String> values)
    {
        super.fill(values);
        String[] selected = getValues();
        // A List view is used so that contains can test each option against the selection.
        List<String> sel = selected == null ? new ArrayList<>() : List.of(selected);
        StringBuilder options = new StringBuilder();
        for (ListOption o : m_options)
            options.append("<option value=\"").append(esc(o.m_value)).append('"')
                .append(sel.contains(o.m_value) ? " selected>" : ">").append(esc(o.m_name)).append("</option>");
        values.put("options", options.toString());
        // Replaces the "value" that WebEditData.fill put, so the placeholder shows the selection,
        // e.g. {"a", "b"} gives "a,b".
        values.put("value", esc(String.join(",", sel)));
        // Multiple selection is rendered only when the design property "MultiSelect" is exactly
        // "Yes".
        values.put("multiple", "Yes".equals(getProperty("MultiSelect")) ? " multiple" : "");
    }
}

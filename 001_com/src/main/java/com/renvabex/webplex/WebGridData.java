package com.renvabex.webplex;

import GarriLia.ObRTTypes.ObField;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid. Its child controls are the columns (column headings aside); its rows hold one cell per
 * column. Insert ops fill it row by row; the cell ops read and write the current row, which is the
 * selected row once the user has posted the form. A cell in "Edit" mode is posted as
 * "<nameID>.<row>.<column nameID>", the selected row as "<nameID>.sel".
 */
public class WebGridData extends WebCtrlData
{
    private static class Cell
    {
        String m_value, m_textColor, m_bgColor, m_mode, m_exportValue;
    }

    private static class Row
    {
        final Map<WebCtrlData, Cell> m_cells = new HashMap<>();
        boolean m_visible = true;
        boolean m_modified;
    }

    private final List<Row> m_rows = new ArrayList<>();
    private int m_current = -1;
    private int m_selected = -1;
    private boolean m_insertInvisible;

    public WebGridData(int id, WebCtrlData parent)
    {
        super(id, parent);
    }

    /** The language numbers are exported in (design property "ExportLang"), or null. */
    public String getExportLang()
    {
        return getProperty("ExportLang");
    }

    /**
     * The op for which a list or combo column works on its grid cell instead of its own options:
     * the design property "AccessMode", by default 5 (insert).
     */
    public int getAccessMode()
    {
        String mode = getProperty("AccessMode");
        return mode == null ? 5 : Integer.parseInt(mode.trim());
    }

    /** Op 3 empties the grid. */
    public boolean exchangeData(byte mode, ObField fld)
    {
        if (mode != 3)
            return false;
        m_rows.clear();
        m_current = m_selected = -1;
        return true;
    }

    private Row row(int index)
    {
        return index >= 0 && index < m_rows.size() ? m_rows.get(index) : null;
    }

    /** The column's value in the current row; "" when there is none. */
    public String readCell(WebCtrlData ctrl)
    {
        Row row = row(m_current);
        Cell cell = row == null ? null : row.m_cells.get(ctrl);
        return cell == null || cell.m_value == null ? "" : cell.m_value;
    }

    /** Sets the column's cell in the current row, if there is a current row. */
    public void writeCell(WebCtrlData ctrl, String value, String bgColor, String mode, String exportValue)
    {
        Row row = row(m_current);
        if (row == null)
            return;
        Cell cell = row.m_cells.computeIfAbsent(ctrl, c -> new Cell());
        cell.m_value = value;
        cell.m_bgColor = bgColor;
        cell.m_mode = mode;
        cell.m_exportValue = exportValue;
    }

    /**
     * Sets the column's cell in the last row, or in a new last row when that one has the column
     * already. The row becomes the current row.
     */
    public void insertCell(WebCtrlData ctrl, String value, String textColor, String bgColor, String mode, String exportValue)
    {
        Row row = row(m_rows.size() - 1);
        if (row == null || row.m_cells.containsKey(ctrl))
        {
            row = new Row();
            row.m_visible = !m_insertInvisible;
            m_rows.add(row);
        }
        m_current = m_rows.size() - 1;
        writeCell(ctrl, value, bgColor, mode, exportValue);
        row.m_cells.get(ctrl).m_textColor = textColor;
    }

    /** Removes the current row. */
    public void removeRow()
    {
        if (row(m_current) == null)
            return;
        m_rows.remove(m_current);
        if (m_selected == m_current)
            m_selected = -1;
        else if (m_selected > m_current)
            m_selected--;
        m_current = Math.min(m_current, m_rows.size() - 1);
    }

    /** While on, inserted rows are hidden: kept and exchanged, but not shown. */
    public void useInvisible(boolean on)
    {
        m_insertInvisible = on;
    }

    /** Marks the current row as changed or unchanged; changed rows are shown marked. */
    public void setModified(boolean modified)
    {
        Row row = row(m_current);
        if (row != null)
            row.m_modified = modified;
    }

    public int getCurrentRow()
    {
        return m_current;
    }

    public boolean isRowSelected(int row)
    {
        return row >= 0 && row == m_selected;
    }

    private List<WebCtrlData> columns()
    {
        List<WebCtrlData> columns = new ArrayList<>();
        for (WebCtrlData c : getChildren())
            if (!(c instanceof WebColumnHeadingData))
                columns.add(c);
        return columns;
    }

    /** Applies posted cells (marking their rows changed) and the selected row. */
    public void readInput(Map<String, String> params)
    {
        if (!getVisible())
            return;
        String id = getNameID();
        for (int i = 0; i < m_rows.size(); i++)
        {
            for (Map.Entry<WebCtrlData, Cell> e : m_rows.get(i).m_cells.entrySet())
            {
                Cell cell = e.getValue();
                String value = params.get(id + "." + i + "." + e.getKey().getNameID());
                if (value != null && "Edit".equals(cell.m_mode) && !value.equals(cell.m_value))
                {
                    cell.m_value = cell.m_exportValue = value;
                    m_rows.get(i).m_modified = true;
                }
            }
        }
        String sel = params.get(id + ".sel");
        if (sel != null)
            m_current = m_selected = Integer.parseInt(sel);
    }

    protected void fill(Map<String, String> values)
    {
        super.fill(values);
        String id = getNameID();
        List<WebCtrlData> columns = new ArrayList<>();
        StringBuilder header = new StringBuilder();
        for (WebCtrlData c : getChildren())
        {
            if (c instanceof WebColumnHeadingData)
                header.append(c.toHtml());
            else if (c.getVisible())
                columns.add(c);
        }
        if (header.length() == 0)
            for (WebCtrlData c : columns)
                header.append("<th>").append(esc(c.getStateProperty("Text"))).append("</th>");
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < m_rows.size(); i++)
        {
            Row row = m_rows.get(i);
            if (!row.m_visible)
                continue;
            rows.append(row.m_modified ? "<tr class=\"modified\">" : "<tr>")
                .append("<td><input type=\"radio\" name=\"").append(esc(id)).append(".sel\" value=\"").append(i)
                .append(i == m_selected ? "\" checked" : "\"").append(" onchange=\"").append(values.get("submit")).append("\"></td>");
            for (WebCtrlData c : columns)
            {
                Cell cell = row.m_cells.get(c);
                String value = cell == null ? "" : esc(cell.m_value);
                rows.append("<td").append(cell == null ? "" : style(cell.m_textColor, cell.m_bgColor)).append('>');
                if (cell != null && "Edit".equals(cell.m_mode))
                    rows.append("<input type=\"text\" name=\"").append(esc(id + "." + i + "." + c.getNameID()))
                        .append("\" value=\"").append(value).append("\">");
                else
                    rows.append(value);
                rows.append("</td>");
            }
            rows.append("</tr>");
        }
        values.put("header", header.toString());
        values.put("rows", rows.toString());
    }

    /**
     * Writes the grid as separated values: a heading line, then one line per row of the export
     * values. The columns are ordered by getGridStateArrayForExport() (column indexes) and filtered
     * by getColVisArrayForExport() (a boolean per column); the rows are those listed by
     * getRowVisArrayForExport() (row indexes), else the shown ones.
     */
    public void export(PrintWriter out, String separator) throws JSONException
    {
        List<WebCtrlData> all = columns();
        JSONArray order = getGridStateArrayForExport();
        JSONArray colvis = getColVisArrayForExport();
        JSONArray rowvis = getRowVisArrayForExport();
        List<WebCtrlData> columns = new ArrayList<>();
        for (int k = 0; k < all.size(); k++)
        {
            int c = order != null && k < order.length() ? order.getInt(k) : k;
            if (colvis == null || colvis.optBoolean(c, true))
                columns.add(all.get(c));
        }
        List<Integer> rows = new ArrayList<>();
        if (rowvis != null)
            for (int k = 0; k < rowvis.length(); k++)
                rows.add(rowvis.getInt(k));
        else
            for (int i = 0; i < m_rows.size(); i++)
                if (m_rows.get(i).m_visible)
                    rows.add(i);
        List<String> line = new ArrayList<>();
        for (WebCtrlData c : columns)
            line.add(csv(c.getStateProperty("Text"), separator));
        out.println(String.join(separator, line));
        for (int i : rows)
        {
            line.clear();
            for (WebCtrlData c : columns)
            {
                Cell cell = row(i) == null ? null : row(i).m_cells.get(c);
                line.add(csv(cell == null ? null : cell.m_exportValue, separator));
            }
            out.println(String.join(separator, line));
        }
    }

    private static String csv(String value, String separator)
    {
        if (value == null)
            return "";
        if (value.contains(separator) || value.contains("\"") || value.contains("\n"))
            return "\"" + value.replace("\"", "\"\"") + "\"";
        return value;
    }

    /** Column visibility for export, or null for all columns. */
    protected JSONArray getColVisArrayForExport() throws JSONException
    {
        return null;
    }

    /** Column order for export, or null for the design order. */
    protected JSONArray getGridStateArrayForExport() throws JSONException
    {
        return null;
    }

    /** Rows to export, or null for the shown rows. */
    protected JSONArray getRowVisArrayForExport() throws JSONException
    {
        return null;
    }
}

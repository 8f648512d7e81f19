package com.renvabex.webplex;

import GarriLia.ObRTTypes.ObField;

import com.renvabex.webclient.Action;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of every control on a panel: identity and parent chain, design properties (from the panel
 * resource) and state properties (set at run time), actions, posted input, and rendering from the
 * HTML template named by getDefaultTemplate() under templates/.
 */
public class WebCtrlData
{
    private static final Map<String, WebCtrlType> s_types = new ConcurrentHashMap<>();
    private static final Map<String, String> s_templates = new ConcurrentHashMap<>();
    private static final Pattern s_placeholder = Pattern.compile("\\$\\{(\\w+)\\}");

    private final int m_id;
    private final WebCtrlData m_parent;
    private final List<WebCtrlData> m_children = new ArrayList<>();
    private final Map<String, String> m_props = new HashMap<>();
    private final Map<String, String> m_state = new HashMap<>();
    /** The control that has the focus; only used on the window at the top of the parent chain. */
    private WebCtrlData m_focus;

    /**
     * Creates the control and appends it to its parent's children.
     */
    public WebCtrlData(int id, WebCtrlData parent)
    {
        m_id = id;
        m_parent = parent;
        if (parent != null)
            parent.m_children.add(this);
    }

    /**
     * Registers the factory for a control type of a control system.
     */
    public static void registerControlType(String system, String typeName, WebCtrlType factory)
    {
        s_types.put(system + "#" + typeName, factory);
    }

    /**
     * Makes a control of a registered type; an unknown type throws.
     */
    public static WebCtrlData createControl(String system, String typeName, int id, WebCtrlData parent)
    {
        WebCtrlType type = s_types.get(system + "#" + typeName);
        if (type == null)
            throw new RuntimeException("Unknown control type '" + typeName + "' in " + system);
        return type.make(id, parent);
    }

    public int getID()
    {
        return m_id;
    }

    public WebCtrlData getParent()
    {
        return m_parent;
    }

    public List<WebCtrlData> getChildren()
    {
        return m_children;
    }

    /**
     * Returns the window this control belongs to (a window returns itself).
     */
    public WebWindowData getPanel()
    {
        for (WebCtrlData c = this; c != null; c = c.getParent())
            if (c instanceof WebWindowData)
                return (WebWindowData) c;
        return null;
    }

    public String getName()
    {
        return m_props.get("Name");
    }

    public void setName(String name)
    {
        m_props.put("Name", name);
    }

    public boolean hasDefaultName()
    {
        String name = getName();
        return name == null || name.isEmpty();
    }

    /**
     * The name, or the template name followed by the ID when the control has no name, e.g. "WebEdit12".
     * Posted values are keyed by it.
     */
    public String getNameID()
    {
        if (!hasDefaultName())
            return getName();
        String type = getDefaultTemplate();
        return (type != null ? type : "Ctrl") + m_id;
    }

    /** Sets a design property (Name, Text, Event, Value, ButtonValue, Length, ...). */
    public void setProperty(String key, String value)
    {
        m_props.put(key, value);
    }

    public String getProperty(String key)
    {
        return m_props.get(key);
    }

    /**
     * A state property falls back to the design property of the same key; "Visible" defaults to
     * "Yes" and "Mode" to "Edit".
     */
    public String getStateProperty(String key)
    {
        String value = m_state.get(key);
        if (value == null)
            value = m_props.get(key);
        if (value == null && key.equals("Visible"))
            value = "Yes";
        if (value == null && key.equals("Mode"))
            value = "Edit";
        return value;
    }

    public void setStateProperty(String key, String value)
    {
        m_state.put(key, value);
    }

    public boolean getVisible()
    {
        return "Yes".equals(getStateProperty("Visible"));
    }

    /**
     * Show and Hide change the visibility. SetValue and option additions are taken: the page is
     * rendered from the current values, so the change reaches the client with the next page. Any
     * other action goes to the parent; false when no one takes it.
     */
    public boolean processAction(Action action)
    {
        String type = action.getType();
        if (type.equals("Show") || type.equals("Hide"))
        {
            setStateProperty("Visible", type.equals("Show") ? "Yes" : "No");
            return true;
        }
        if (type.equals("SetValue") || type.equals("List.Add") || type.equals("Combo.Add"))
            return true;
        return getParent() != null && getParent().processAction(action);
    }

    public boolean processAction(String type)
    {
        return processAction(new Action(type));
    }

    public boolean processAction(String type, Object arg)
    {
        return processAction(new Action(type, arg));
    }

    /**
     * Moves data between the control and a field; the base control has none to move.
     */
    public boolean exchangeData(byte mode, ObField fld)
    {
        return false;
    }

    /**
     * Name of the template this control renders with; null renders only the children.
     */
    public String getDefaultTemplate()
    {
        return null;
    }

    /**
     * Gives this control the focus of its window. The page puts it there when rendered.
     */
    public void setFocus()
    {
        WebCtrlData window = getPanel();
        if (window != null)
            window.m_focus = this;
    }

    /**
     * The control that has the focus in this control's window, or null.
     */
    public WebCtrlData getFocusControl()
    {
        WebCtrlData window = getPanel();
        return window == null ? null : window.m_focus;
    }

    /**
     * Applies the posted value of this control (the parameter named by getNameID()). The base
     * control has none.
     */
    public void readInput(Map<String, String> params)
    {
    }

    /**
     * True when posted input applies: the control is shown, in "Edit" mode and not a grid column
     * (the grid reads its cells itself).
     */
    protected boolean acceptsInput()
    {
        return getVisible() && "Edit".equals(getStateProperty("Mode")) && !(getParent() instanceof WebGridData);
    }

    /**
     * Writes the control from its template. A hidden control writes nothing.
     */
    public void render(PrintWriter out)
    {
        out.print(toHtml());
    }

    String toHtml()
    {
        if (!getVisible())
            return "";
        String name = getDefaultTemplate();
        if (name == null)
            return childrenHtml();
        String template = template(name);
        Map<String, String> values = new HashMap<>();
        fill(values);
        if (template.contains("${children}"))
            values.put("children", childrenHtml());
        Matcher m = s_placeholder.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String value = values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String childrenHtml()
    {
        StringBuilder sb = new StringBuilder();
        for (WebCtrlData child : m_children)
            sb.append(child.toHtml());
        return sb.toString();
    }

    /**
     * Puts the values of the template placeholders, already escaped for HTML. Subclasses add theirs.
     */
    protected void fill(Map<String, String> values)
    {
        String event = getProperty("Event");
        values.put("id", esc(getNameID()));
        values.put("text", esc(getStateProperty("Text")));
        values.put("event", esc(event));
        values.put("submit", event == null ? "" : esc("var f=this.form,e=document.createElement('input');"
            + "e.type='hidden';e.name='_evt';e.value='" + event.replace("\\", "\\\\").replace("'", "\\'")
            + "';f.appendChild(e);f.submit();"));
        values.put("mode", "Edit".equals(getStateProperty("Mode")) ? "" : " disabled");
        values.put("style", style(getStateProperty("TextColor"), getStateProperty("BackgroundColor")));
        values.put("autofocus", getFocusControl() == this ? " autofocus" : "");
    }

    /** A style attribute for the colours, or "" when neither is set. */
    protected static String style(String textColor, String backgroundColor)
    {
        String css = (textColor != null ? "color:" + textColor + ";" : "")
            + (backgroundColor != null ? "background-color:" + backgroundColor + ";" : "");
        return css.isEmpty() ? "" : " style=\"" + esc(css) + "\"";
    }

    /** HTML-escapes a text; null gives "". */
    protected static String esc(String text)
    {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray())
        {
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String template(String name)
    {
        return s_templates.computeIfAbsent(name, n -> {
            try (InputStream in = WebCtrlData.class.getResourceAsStream("templates/" + n + ".html"))
            {
                if (in == null)
                    throw new RuntimeException("No control template " + n);
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        });
    }
}

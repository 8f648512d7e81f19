package com.renvabex.webplex;

import GarriLia.ObFunction.ObApplication;

import com.renvabex.webclient.Action;
import com.renvabex.webclient.AlertAction;
import com.renvabex.webclient.IWebApp;
import com.renvabex.webclient.IWebFunction;
import com.renvabex.webclient.WebClientApp;
import com.renvabex.webclient.WebObFunction;
import com.cmfirstgroup.webclient.util.WebResourceInfo;
import com.cmfirstgroup.webclient.util.WebResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A function's panel: its resource, its controls (the window data), the browser's input and the
 * rendered page. The form posts the values of the controls, the fired event as "_evt", the
 * focused control as "_focus" and the panel's ID as "pnlid".
 */
public abstract class WebPanel
{
    private static final AtomicInteger s_panelCount = new AtomicInteger();
    private static final Pattern s_placeholder = Pattern.compile("\\$\\{(\\w+)\\}");
    private static String s_template;

    protected WebWindowData m_panelData;
    protected Properties m_pnlres;
    protected String m_name;
    private WebObFunction m_function;
    private final String m_title;
    private final String m_panelID;
    final List<WebPanel> m_mdiChildren = new ArrayList<WebPanel>();
    private boolean m_displayed;
    private String m_firedEvent;
    /** The logical event being handled (numbered from 1), else 0; for the events handler. */
    protected int m_currentAction;

    public WebPanel(WebObFunction fn, String panelResName, int id, String title,
        Class<? extends WebWindowData> windowDataClass) throws WebWindowData.AbortedConstruction
    {
        m_function = fn;
        m_name = panelResName;
        m_panelID = panelResName + id + "_" + s_panelCount.incrementAndGet();
        if (ObApplication.findApp() instanceof IWebApp) {
            IWebApp app = (IWebApp) ObApplication.findApp();
            Locale loc = app.isLocalizationEnabled() ? app.getLocale() : Locale.ROOT;
            m_pnlres = app.getResourceFile(loc, m_name, getPkgName(), "panelresource");
        } else {
            loadDefaultPanelResource(Locale.ROOT);
        }
        String resTitle = get("Title");
        m_title = localise("Title", "Title", resTitle != null ? resTitle : title);
        try {
            m_panelData = windowDataClass.getConstructor(WebPanel.class, String.class).newInstance(this, m_name);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Loads the panel resource into m_pnlres when no web application runs. */
    protected abstract void loadDefaultPanelResource(Locale loc);

    /** The running web application, or null. */
    protected IWebApp getApp()
    {
        ObApplication app = ObApplication.findApp();
        return app instanceof IWebApp ? (IWebApp) app : null;
    }

    public boolean isTranslatableProperty(String property)
    {
        return getApp() != null && getApp().isTranslatableProperty(property);
    }

    /** Hook for generated panels: handles the current event or action. */
    public void eventsHandler(PlexFrame frame) throws WebUnwindThrow
    {
    }

    public String getPkgName()
    {
        return m_function.getPkgName();
    }

    public IWebFunction getWebFunction()
    {
        return m_function;
    }

    public WebWindowData getWebPanelData()
    {
        return m_panelData;
    }

    public void setWebPanelData(WebWindowData data)
    {
        m_panelData = data;
    }

    /** "Normal" unless the resource's WindowType says otherwise (e.g. "MDIChild"). */
    public String getWindowType()
    {
        String type = get("WindowType");
        return type != null ? type : "Normal";
    }

    /** Closes the functions of the MDI children. */
    public void closeChildren()
    {
        for (WebPanel child : new ArrayList<WebPanel>(m_mdiChildren))
            ((WebObFunction) child.getWebFunction()).close();
    }

    public void removeMDIChild(WebPanel panel)
    {
        m_mdiChildren.remove(panel);
    }

    public void clearReferences()
    {
        m_mdiChildren.clear();
        m_panelData = null;
        m_pnlres = null;
        m_function = null;
    }

    /** True once the panel has been rendered. */
    public boolean isDisplayed()
    {
        return m_displayed;
    }

    public String getPanelID()
    {
        return m_panelID;
    }

    /** Lets the events handler see the "EndSession" event; nothing can be shown any more. */
    public void fireEndSessionEvent()
    {
        m_firedEvent = "EndSession";
        try {
            eventsHandler(null);
        } catch (WebUnwindThrow ignored) {
            // the session ends, so no page can be shown
        } finally {
            m_firedEvent = null;
        }
    }

    public void setCurrentAction(int action)
    {
        m_currentAction = action;
    }

    /** The event the last request fired, or null. */
    public String getFiredEvent()
    {
        return m_firedEvent;
    }

    public boolean hasFiredEvent()
    {
        return m_firedEvent != null && m_firedEvent.length() > 0;
    }

    void clearFiredEvent()
    {
        m_firedEvent = null;
    }

    /** True when the control has the focus of its window (as last posted or set). */
    public boolean hasFocus(WebCtrlData ctrl)
    {
        return ctrl.getFocusControl() == ctrl;
    }

    /**
     * Applies a posted form to the controls and records its event. An empty request (a re-display)
     * changes nothing. Returns true when an event fired.
     */
    public boolean userInput(WebRequest req)
    {
        m_firedEvent = null;
        if (req.m_map != null && !req.m_map.isEmpty()) {
            for (WebCtrlData ctrl : m_panelData.getControls())
                ctrl.readInput(req.m_map);
            m_firedEvent = req.m_map.get("_evt");
            String focus = req.m_map.get("_focus");
            for (WebCtrlData ctrl : m_panelData.m_controls.values()) {
                if (ctrl.getNameID().equals(focus))
                    ctrl.setFocus();
            }
        }
        return hasFiredEvent();
    }

    /**
     * Writes the page: the title, the pending alerts (the window's queued alerts and enquiries and
     * the application's) and the controls. Shown alerts and the window's queued actions are
     * dropped.
     */
    public void renderResponse(WebRequest req, WebResponse resp)
    {
        Map<String, String> form = req != null && req.m_map != null ? req.m_map : new HashMap<String, String>();
        String export = form.get("_export");
        if (export != null) {
            for (WebCtrlData c : m_panelData.m_controls.values()) {
                if (c instanceof WebGridData && export.equals(c.getNameID())) {
                    exportGrid((WebGridData) c, resp);
                    return;
                }
            }
        }
        StringWriter controls = new StringWriter();
        PrintWriter cw = new PrintWriter(controls);
        for (WebCtrlData ctrl : m_panelData.getControls())
            ctrl.render(cw);
        cw.flush();
        StringBuilder alerts = new StringBuilder();
        for (String type : new String[] { "Alert", "Enquiry" }) {
            List<Action> actions = m_panelData.getActions().get(type);
            for (Action a : actions == null ? new ArrayList<Action>() : actions) {
                if (a.isActive() && a instanceof AlertAction)
                    appendAlert(alerts, ((AlertAction) a).getAlert());
            }
        }
        m_panelData.getActions().clear();
        IWebApp app = getApp();
        if (app != null && app.getAlerts() != null) {
            for (WebAlert alert : app.getAlerts())
                appendAlert(alerts, alert);
            app.getAlerts().clear();
        }
        Map<String, String> values = new HashMap<String, String>();
        values.put("title", WebCtrlData.esc(m_title));
        values.put("alerts", alerts.toString());
        values.put("controls", controls.toString());
        values.put("pnlid", WebCtrlData.esc(m_panelID));
        // In a portlet the form posts back through the portal's action URL.
        String action = form.get("renderURL");
        values.put("action", action != null ? " action=\"" + WebCtrlData.esc(action) + "\"" : "");
        try {
            resp.setContentType("text/html;charset=UTF-8");
            PrintWriter out = resp.getWriter();
            Matcher m = s_placeholder.matcher(template());
            StringBuilder page = new StringBuilder();
            while (m.find()) {
                String v = values.get(m.group(1));
                m.appendReplacement(page, Matcher.quoteReplacement(v != null ? v : ""));
            }
            m.appendTail(page);
            out.print(page);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        m_displayed = true;
    }

    /**
     * Answers an export request (_export=name ID of a grid) with the grid as separated values, split
     * by the application's CSV separator (else ",").
     */
    private void exportGrid(WebGridData grid, WebResponse resp)
    {
        IWebApp app = getApp();
        WebResourceInfo info = app instanceof WebClientApp ? ((WebClientApp) app).getResInfo() : null;
        String sep = info != null && info.getCsvSeparator() != null ? info.getCsvSeparator() : ",";
        try {
            resp.setContentType("text/csv;charset=UTF-8");
            PrintWriter out = resp.getWriter();
            grid.export(out, sep);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A panel resource value, or null. */
    String get(String key)
    {
        return (String) m_pnlres.get(key);
    }

    /**
     * The localised value of a translatable property (key "panelName.key" of the function's
     * localisation resource), else the value given, also when the function has no such resource.
     */
    String localise(String key, String property, String value)
    {
        if (!isTranslatableProperty(property))
            return value;
        String text;
        try {
            text = m_function.getLocalisationPropertyX(m_name + "." + key);
        } catch (RuntimeException noResource) {
            return value;
        }
        return text != null && text.length() > 0 ? text : value;
    }

    private static void appendAlert(StringBuilder sb, WebAlert alert)
    {
        sb.append("<div class=\"alert alert-").append(WebCtrlData.esc(alert.getKind())).append("\">")
          .append(WebCtrlData.esc(alert.getMessage()).replace("\n", "<br>")).append("</div>\n");
    }

    private static synchronized String template() throws IOException
    {
        if (s_template == null) {
            try (InputStream in = WebPanel.class.getResourceAsStream("templates/WebPage.html")) {
                s_template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return s_template;
    }
}

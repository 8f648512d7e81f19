package com.renvabex.webplex;

import com.renvabex.webclient.Action;
import com.renvabex.webclient.IWebApp;
import com.renvabex.webclient.IWebFunction;
import com.renvabex.webclient.ctrl.WebSiteData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The root data of a panel. It builds the controls from the owner's panel resource, a Properties
 * file of this form:
 * <pre>
 * Title=Orders                panel title (else the title the function gives)
 * WindowType=MDIChild         "Normal" when absent
 * LogicalEvents=Save,Cancel   the panel's logical events (optional)
 * controls=1,2,3              control ids in order; a parent comes before its children
 * 1.Type=Edit                 a type registered under getControlSystem()
 * 2.Parent=3                  the parent control (optional; else the window)
 * 1.Text=Quantity             any other key is given to the control's setProperty
 * </pre>
 * A translatable property is replaced by the key "panelName.id.Key" of the function's
 * localisation resource when that key has a value. The constructor's parm is not used.
 */
public abstract class WebWindowData extends WebCtrlData
{
    /** The panel cannot be built; the call manager then drops the called function. */
    public static class AbortedConstruction extends RuntimeException
    {
        public AbortedConstruction(String message)
        {
            super(message);
        }
    }

    /** The logical event names, or null when the panel declares none. */
    protected Set<String> m_logicalEvents;

    final Map<Integer, WebCtrlData> m_controls = new LinkedHashMap<Integer, WebCtrlData>();
    private final Map<String, List<WebCtrlData>> m_buttonGroups = new HashMap<String, List<WebCtrlData>>();
    private final Map<String, List<Action>> m_actions = new LinkedHashMap<String, List<Action>>();
    private final WebPanel m_owner;
    private WebWindowData m_parentWindow;
    private WebSiteData m_site;

    public WebWindowData(WebPanel panel, String parm) throws AbortedConstruction
    {
        super(0, null);
        m_owner = panel;
        String events = panel.get("LogicalEvents");
        if (events != null)
            m_logicalEvents = new LinkedHashSet<String>(Arrays.asList(events.trim().split("\\s*,\\s*")));
        String ids = panel.get("controls");
        for (String s : ids == null ? new String[0] : ids.split(",")) {
            int id = Integer.parseInt(s.trim());
            String type = panel.get(id + ".Type");
            String parentId = panel.get(id + ".Parent");
            WebCtrlData parent = parentId == null ? this : m_controls.get(Integer.valueOf(parentId.trim()));
            WebCtrlData ctrl = type == null || parent == null ? null
                : WebCtrlData.createControl(getControlSystem(), type, id, parent);
            if (ctrl == null)
                throw new AbortedConstruction("Panel " + panel.m_name + ": control " + id + " (type " + type
                    + ", parent " + parentId + ") cannot be created");
            m_controls.put(id, ctrl);
        }
        TreeSet<String> keys = new TreeSet<String>(panel.m_pnlres.stringPropertyNames());
        for (Map.Entry<Integer, WebCtrlData> e : m_controls.entrySet()) {
            String prefix = e.getKey() + ".";
            for (String key : keys.tailSet(prefix)) {
                if (!key.startsWith(prefix))
                    break;
                String prop = key.substring(prefix.length());
                if (!prop.equals("Type") && !prop.equals("Parent"))
                    e.getValue().setProperty(prop, panel.localise(key, prop, panel.get(key)));
            }
        }
        // An MDI child belongs to the window of the panel that called it; a panel named by a Site
        // control's "Panel" property on the calling panel is shown in that site (as its child).
        IWebApp app = panel.getApp();
        WebPanel caller = app == null ? null : app.getCallingPanel();
        WebWindowData callerData = caller == null ? null : caller.getWebPanelData();
        if (callerData != null) {
            if ("MDIChild".equals(panel.getWindowType())) {
                m_parentWindow = callerData;
                callerData.getChildren().add(this);
                caller.m_mdiChildren.add(panel);
            }
            for (WebCtrlData c : callerData.m_controls.values()) {
                if (c instanceof WebSiteData && panel.m_name.equals(c.getProperty("Panel")))
                    m_site = (WebSiteData) c;
            }
            if (m_site != null)
                m_site.getChildren().add(this);
        }
    }

    /** The control system whose registered types the panel resource names. */
    public abstract String getControlSystem();

    public WebPanel getOwner()
    {
        return m_owner;
    }

    /** The MDI container's window, or null. */
    @Override
    public WebWindowData getParent()
    {
        return m_parentWindow;
    }

    /** The panel's unique ID. */
    @Override
    public String getNameID()
    {
        return m_owner.getPanelID();
    }

    /** The Site control showing this panel, or null. */
    public WebSiteData getAttachedSite()
    {
        return m_site;
    }

    /** The panel's own controls (its children that are not MDI child windows). */
    List<WebCtrlData> getControls()
    {
        List<WebCtrlData> controls = new ArrayList<WebCtrlData>();
        for (WebCtrlData c : getChildren()) {
            if (!(c instanceof WebWindowData))
                controls.add(c);
        }
        return controls;
    }

    public WebCtrlData getControlByID(int id)
    {
        return m_controls.get(id);
    }

    /** The first control with this name, or null. */
    public WebCtrlData getControlByName(String name)
    {
        for (WebCtrlData c : m_controls.values()) {
            if (name.equals(c.getName()))
                return c;
        }
        return null;
    }

    /**
     * Records a radio button in the group of the buttons that share its name (they are one HTML
     * radio group). Other controls are ignored.
     */
    public void registerButtonGroup(WebCtrlData ctrl)
    {
        if (ctrl instanceof WebRadiobuttonData && ctrl.getName() != null) {
            List<WebCtrlData> group = m_buttonGroups.get(ctrl.getName());
            if (group == null)
                m_buttonGroups.put(ctrl.getName(), group = new ArrayList<WebCtrlData>());
            group.add(ctrl);
        }
    }

    /**
     * Queues the action for the next page, by type ("Alert", "Enquiry", ...). The panel takes
     * actions only while its function has not returned.
     */
    @Override
    public boolean processAction(Action action)
    {
        IWebFunction fn = m_owner.getWebFunction();
        if (fn == null || fn.hasReturned())
            return false;
        List<Action> list = m_actions.get(action.getType());
        if (list == null)
            m_actions.put(action.getType(), list = new ArrayList<Action>());
        list.add(action);
        return true;
    }

    /** The queued actions by type; emptied once the page is rendered. */
    public Map<String, List<Action>> getActions()
    {
        return m_actions;
    }

    /**
     * Told when a control reports that it has the focus. The browser owns the focus and posts it
     * with each request (see WebPanel.hasFocus), so the window keeps nothing.
     */
    public void setWhoHasFocus(boolean hasFocus)
    {
    }
}

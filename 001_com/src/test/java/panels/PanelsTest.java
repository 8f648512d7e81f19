/*
 * Drives one WebSession through the panels.Pnl function: tests launch a panel, bind controls by
 * numeric ID, move values between Ob fields and controls with byte op codes, and send form input
 * through post. render captures the HTML, or a CSV export, through a proxy response whose
 * getWriter writes into a StringWriter. JUnit builds a new instance, and so a new session, for
 * each test, and tearDown cleans it up.
 */
package panels;

import static org.junit.Assert.*;

import GarriLia.ObFunction.ObApplication;
import GarriLia.ObFunction.ObFunction;
import GarriLia.ObFunction.ObRunnable;
import GarriLia.ObRTTypes.*;

import com.cmfirstgroup.webclient.util.WebResponse;
import com.cmfirstgroup.webclient.util.WebSession2;
import com.renvabex.webclient.Action;
import com.renvabex.webclient.WebClientApp;
import com.renvabex.webclient.WebObPanel;
import com.renvabex.webclient.ctrl.*;
import com.renvabex.webplex.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

public class PanelsTest
{
    private final WebSession m_s = new WebSession(null, null, "panels/obclient.properties", null, "s", null);

    @After
    public void tearDown()
    {
        m_s.cleanUp();
    }

    /**
     * Input for Pnl: Pnl_In.Panel names the panel the function opens, such as Sub.
     */
    private static Pnl_ObIn in(String panel)
    {
        Pnl_ObIn in = new Pnl_ObIn();
        in.getVariable("Pnl_In").getField("Panel").fromString(panel);
        return in;
    }

    /**
     * Returns the panel of the frame now on top of the session's frame stack; a top frame that is
     * not a PlexPanelFrame fails the cast.
     */
    private WebObPanel launch(String panel)
    {
        m_s.launch("panels.Pnl", new String[] { panel });
        return (WebObPanel) ((PlexPanelFrame) ((Stack<?>) m_s.getFromUserStorage(WebSession2.UsrStg_STACK)).peek()).getPanel();
    }

    /** The page of the panel, or of the session's top frame when null. */
    private String render(WebPanel panel, String... params)
    {
        WebRequest req = new WebRequest();
        req.m_map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2)
            req.m_map.put(params[i], params[i + 1]);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Only getWriter answers, with pw; every other method returns null, so one returning a
        // primitive would throw NullPointerException on unboxing.
        WebResponse resp = new WebResponse((HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (o, m, a) -> m.getName().equals("getWriter") ? pw : null));
        if (panel == null)
            m_s.renderResponse(req, resp);
        else
            panel.renderResponse(req, resp);
        return sw.toString();
    }

    private static void assertContains(String text, String... parts)
    {
        for (String s : parts)
            assertTrue(s, text.contains(s));
    }

    /**
     * Returns userInput's result, which these tests see as true when _evt names an event such as
     * Cancel and false for a post of field values only.
     */
    private boolean post(String... kv)
    {
        WebRequest req = new WebRequest();
        req.m_map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            req.m_map.put(kv[i], kv[i + 1]);
        return m_s.userInput(req);
    }

    private static <F extends ObField> F fld(F f, String value)
    {
        f.fromString(value);
        return f;
    }

    @Test
    public void panelOpensFromResource()
    {
        WebObPanel p = launch("Pnl");
        // Index i holds the type of control i + 1: the second Radiobutton is ID 18, Grid is 19
        // with ColumnHeading 20, and Edits 21 and 22 are the grid's Item and Count columns.
        String[] types = { "Menubar", "Menu", "Menuitem", "Separator", "Toolbar", "Toolbarbutton", "Label", "Edit",
            "Password", "MultilineEdit", "Spin", "Static", "Pushbutton", "Combo", "List", "Checkbox", "Radiobutton",
            "Radiobutton", "Grid", "ColumnHeading", "Edit", "Edit", "Site", "Bean", "Statusbar", "Bean" };
        for (int id = 1; id <= types.length; id++) {
            WebCtrlData c = p.bindControl(id, null);
            assertSame(p.getPanelData().getControlByID(id), c);
            assertTrue(id + " " + c, c.getClass().getSimpleName().startsWith("WebOb" + types[id - 1]));
        }
        // Unnamed controls get ids from type and ID, e.g. WebMenu2, WebLabel7 and WebStatic12 for
        // controls 2, 7 and 12; named ones such as Name or Colour use their name.
        assertContains(render(null), "<title>Orders</title>", "class=\"menubar\"><div id=\"WebMenu2\" class=\"menu\"><span>File",
            "class=\"menuitem\">Save</button><hr class=\"separator\"></div>", "class=\"toolbar\"><button type=\"submit\" name=\"_evt\" value=\"Cancel\"",
            "<label id=\"WebLabel7\">", "type=\"text\" name=\"Name\"", "type=\"password\"", "<textarea", "type=\"number\"",
            "<span id=\"WebStatic12\">", "value=\"Close\"", "<select name=\"Colour\"", "<select id=\"Tags\"", "type=\"checkbox\"",
            "type=\"radio\" name=\"Size\"", "class=\"grid\"><thead><tr><th></th><th></th></tr>", "class=\"site\"",
            "id=\"Prog\" class=\"bean\"", "class=\"statusbar\"");
    }

    @Test
    public void exchangesData()
    {
        // Dates posted below are read day first under the UK default set here; finally restores
        // the previous default even when an assertion fails.
        Locale def = Locale.getDefault();
        Locale.setDefault(Locale.UK);
        try {
            WebObPanel p = launch("Pnl");
            WebEditData name = (WebEditData) p.bindControl(8, null), time = (WebEditData) p.bindControl(9, null);
            WebEditData date = (WebEditData) p.bindControl(10, null), qty = (WebEditData) p.bindControl(11, null);
            ObCharFld c = fld(new ObCharFld(), "abc");
            ObIntFld n = fld(new ObIntFld(), "42");
            ObDateFld d = fld(new ObDateFld(), "2024-03-05");
            ObTimeFld t = fld(new ObTimeFld(), "10:30:00");
            // As the asserts show, op 2 copies a field into its control and op 1 copies the
            // control back into the field.
            assertTrue(name.exchangeData((byte) 2, c) && qty.exchangeData((byte) 2, n));
            assertTrue(date.exchangeData((byte) 2, d) && time.exchangeData((byte) 2, t));
            assertEquals("abc|42|2024-03-05|10:30:00", name.getValue() + "|" + qty.getValue() + "|" + date.getValue() + "|" + time.getValue());
            // A post with no _evt returns false; the posted texts replace the control values, and
            // 10:15 reads back with seconds added.
            assertFalse(post("Name", "xyz", "Qty", "7", "Date", "05-03-2024", "Time", "10:15", "_focus", "Name"));
            assertTrue(name.exchangeData((byte) 1, c) && qty.exchangeData((byte) 1, n));
            assertTrue(date.exchangeData((byte) 1, d) && time.exchangeData((byte) 1, t));
            assertEquals("xyz|7|2024-03-05|10:15:00", c + "|" + n + "|" + d + "|" + t);
            assertTrue(name.exchangeData((byte) 15, c) && !qty.exchangeData((byte) 15, n));
            post("Date", "3/5/2024", "Time", "later");
            date.exchangeData((byte) 1, d);
            time.exchangeData((byte) 1, t);
            assertTrue("2024-05-03".equals(d.toString()) && t.isEmpty());
            // An unparseable date reads back as the value readsRunOptions finds under
            // Environment.Test.DateInvalidValue, in both field and control.
            post("Date", "never");
            date.exchangeData((byte) 1, d);
            assertEquals("1900-01-01|1900-01-01", d + "|" + date.getValue());
            post("Date", " ");
            date.exchangeData((byte) 1, d);
            date.exchangeData((byte) 2, d);
            assertTrue(d.isEmpty() && date.getValue().isEmpty());

            // Red is paired with R; the page later lists only that option, selected, so the op 5
            // and op 8 calls with G add no G option.
            WebObComboData colour = (WebObComboData) p.bindControl(14, null);
            ObCharFld v = fld(new ObCharFld(), "R");
            colour.addValuePair("Red", v);
            colour.exchangeData((byte) 3, v);
            colour.exchangeData((byte) 5, v);
            colour.exchangeData((byte) 5, fld(new ObCharFld(), "G"));
            colour.exchangeData((byte) 8, fld(new ObCharFld(), "G"));
            colour.exchangeData((byte) 2, v);
            // Gift and the Size buttons S and L; writing L through v to both buttons checks only
            // L, and Y on Gift renders as value 1, checked.
            WebCtrlData gift = p.bindControl(16, null), small = p.bindControl(17, null), large = p.bindControl(18, null);
            gift.exchangeData((byte) 2, fld(new ObCharFld(), "Y"));
            small.exchangeData((byte) 2, fld(v, "L"));
            large.exchangeData((byte) 2, v);
            WebObListData tags = (WebObListData) p.bindControl(15, null);
            for (String s : new String[] { "a", "b", "c" })
                tags.exchangeData((byte) 5, fld(v, s));
            tags.exchangeData((byte) 2, fld(v, "b"));
            qty.exchangeData((byte) 14, n);
            assertContains(render(null), "id=\"Colour\" onchange=\"\"><option value=\"R\" selected>Red</option></select>", "id=\"Gift\" value=\"1\" checked",
                "value=\"S\" onchange", "value=\"L\" checked", "<option value=\"b\" selected>b</option><option value=\"c\">",
                "id=\"Qty\" value=\"7\" autofocus");
            // Gift is left out of the post, so it reads back N; Size S makes small read true while
            // large returns false and leaves v as x.
            post("Colour", "G", "Size", "S", "Tags", "a,c");
            assertTrue(colour.exchangeData((byte) 1, v) && "G".equals(v.toString()));
            assertTrue(gift.exchangeData((byte) 1, v) && "N".equals(v.toString()));
            assertTrue(small.exchangeData((byte) 1, v) && !large.exchangeData((byte) 1, fld(v, "x")) && "x".equals(v.toString()));
            StringBuilder sel = new StringBuilder();
            // The selection cursor visits each selected entry and op 1 reads the current one,
            // giving a then c.
            for (boolean more = tags.getFirstSelected(); more; more = tags.getNextSelected()) {
                tags.exchangeData((byte) 1, v);
                sel.append(v);
            }
            post("Tags", "");
            tags.exchangeData((byte) 1, v);
            assertEquals("ac", sel + v.toString());
            tags.setMultipleValues(new String[0]);
            assertTrue(tags.exchangeData((byte) 1, fld(v, "x")) && v.isEmpty());

            // Op 16 is true at first, then false for Name once hidden and for Qty once its Mode is
            // Display.
            assertTrue(name.exchangeData((byte) 16, c));
            name.processAction("Hide");
            qty.setStateProperty("Mode", "Display");
            assertFalse(name.exchangeData((byte) 16, c) || qty.exchangeData((byte) 16, n));
        } finally {
            Locale.setDefault(def);
        }
    }

    @Test
    public void exchangesGridCells() throws Exception
    {
        WebObPanel p = launch("Pnl");
        WebObGridData grid = (WebObGridData) p.bindControl(19, null);
        WebCtrlData item = p.bindControl(21, null), count = p.bindControl(22, null);
        ObCharFld i = new ObCharFld();
        ObDblFld q = new ObDblFld();
        // Op 5 adds a row per Item value, and Count fills the newest row: pen with 1234.5 is row
        // 0, ink with 2 row 1, then cap and tip; op 1 reads the current row, tip, and after op 8
        // it reads cap.
        item.exchangeData((byte) 5, fld(i, "pen"));
        count.exchangeData((byte) 5, fld(q, "1234.5"));
        item.exchangeData((byte) 5, fld(i, "ink"));
        count.exchangeData((byte) 5, fld(q, "2"));
        item.exchangeData((byte) 9, i);
        item.exchangeData((byte) 5, fld(i, "cap"));
        item.exchangeData((byte) 10, i);
        item.exchangeData((byte) 5, fld(i, "tip"));
        item.exchangeData((byte) 1, i);
        String read = i.toString();
        item.exchangeData((byte) 8, i);
        item.exchangeData((byte) 1, i);
        assertEquals("tipcap", read + i);
        // Selecting row 1 while posting PEN into row 0 makes op 1 read ink from the selected row;
        // op 15 is true with _focus on Item.
        post("WebGrid19.sel", "1", "WebGrid19.0.Item", "PEN", "_focus", "Item");
        assertTrue(item.exchangeData((byte) 1, i) && item.exchangeData((byte) 15, i));
        assertEquals("ink", i.toString());
        item.exchangeData((byte) 2, fld(i, "INK"));
        count.exchangeData((byte) 11, q);
        item.exchangeData((byte) 5, fld(i, "nib"));
        assertFalse(item.exchangeData((byte) 15, i));
        // Rows 0 and 1 are marked modified, row 1 checked, and nib sits at index 3, while cap and
        // tip appear nowhere in the page.
        String html = render(null);
        assertContains(html, "<tr class=\"modified\"><td><input type=\"radio\" name=\"WebGrid19.sel\" value=\"0\" onchange",
            "name=\"WebGrid19.0.Count\" value=\"1234.5\"", "<tr class=\"modified\"><td><input type=\"radio\" name=\"WebGrid19.sel\" value=\"1\" checked",
            "name=\"WebGrid19.1.Item\" value=\"INK\"", "<tr><td><input type=\"radio\" name=\"WebGrid19.sel\" value=\"3\"");
        assertFalse(html.contains("cap") || html.contains("tip"));

        // This proxy request answers every call with req.get of its first argument; the export
        // reads gridstate, colvis and rowvis through it, and a no-argument call would throw on the
        // null argument array.
        Map<String, String> req = new HashMap<>(Map.of("gridstate", "[1,0]", "colvis", "[true,true]", "rowvis", " "));
        m_s.setToUserStorage(HttpServletRequest.class.getName(), Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (o, m, a) -> req.get(a[0])));
        // With gridstate [1,0], Count, headed Qty, comes before Item, and a blank rowvis exports
        // the page's rows pen, ink and nib; 1234.5 prints as the quoted 1234,5 under the session's
        // German locale.
        String csv = render(null, "_export", "WebGrid19");
        // colvis [true,false] drops Count, and rowvis [2] exports row 2 alone, the cap row the
        // page hid.
        req.put("colvis", "[true,false]");
        req.put("rowvis", "[2]");
        csv += render(null, "_export", "WebGrid19");
        assertEquals("Qty,Item|\"1234,5\",PEN|2,INK|,nib|Item|cap|", csv.replace(System.lineSeparator(), "|"));
    }

    @Test
    public void logsMessages() throws Throwable
    {
        // Before any panel exists logError returns -1 and queues the text; the repeat of early is
        // dropped and later joins it after a newline in one alert.
        assertEquals(-1, m_s.logError(1, "early"));
        m_s.logError(1, "early");
        m_s.logError(2, "later", 1000);
        assertEquals("early\nlater", m_s.getAlerts().get(0).getMessage());
        WebObPanel p = launch("Pnl");
        assertEquals(1, m_s.getAlerts().size());
        m_s.m_callMgr.obCallFunction(p.getFunction(), in(""), new Pnl_ObOut(), "panels.Pnl", "", "Java", "");
        assertTrue(m_s.getAlerts().isEmpty());
        String[] kinds = { "dialog", "enquiry", "log", "status", "unknown" };
        // Codes give the alert kind: 1000 dialog, 1010 enquiry, 1020 log, 1030 status, 999
        // unknown; with no code, as for early and log2, the kind is log.
        for (int k = 0; k < kinds.length; k++)
            m_s.logError(k, kinds[k], k == 4 ? 999 : 1000 + 10 * k);
        m_s.logError(5, "log2");
        assertContains(render(null), "<div class=\"alert alert-log\">early<br>later</div>", "alert-dialog\">dialog<",
            "alert-log\">log<", "alert-status\">status<", "alert-unknown\">unknown<", "alert-log\">log2<", "alert-enquiry\">enquiry<");

        // Called by its class name, as generated code calls, the returned function is called again.
        for (String name : new String[] { "panels.Pnl", "panels.Pnl_ObFnc" }) {
            ObRunnable child = m_s.m_callMgr.getObRunnable(p.getFunction(), in("Sub"), new Pnl_ObOut(), name, "", "Java", "");
            // Each child unwinds with a frame holding its panel; while it is open, ask at 1010
            // shows on the top page as an enquiry and hi at 1000 on the child as a dialog.
            WebUnwindThrow u = assertThrows(WebUnwindThrow.class, child::GarriLia);
            m_s.logError(6, "ask", 1010);
            m_s.logError(7, "hi", 1000);
            WebPanel c = ((PlexPanelFrame) u.getFrame()).getPanel();
            assertContains(render(c), "alert-dialog\">hi<");
            // bye and why, logged before ObPostRun, do not appear on the child's page afterwards,
            // and each of its two action lists then starts with an inactive action.
            m_s.logError(8, "bye", 1000);
            m_s.logError(9, "why", 1010);
            child.ObPostRun();
            for (List<Action> l : c.getWebPanelData().getActions().values())
                assertFalse(l.get(0).isActive());
            assertEquals(2, c.getWebPanelData().getActions().size());
            String page = render(c);
            assertFalse(page.contains("bye") || page.contains("why"));
            assertContains(render(null), "alert-enquiry\">ask<");
        }
    }

    @Test
    public void localisesAndCaches()
    {
        WebObPanel p = launch("Pnl");
        Pnl_ObFnc f = (Pnl_ObFnc) p.getFunction();
        // Without localisation switched on, the default texts apply although the session locale is
        // German.
        assertEquals("Hello", f.getLocalisationPropertyX("Greeting"));
        assertEquals("Your name", p.getPanelData().getControlByID(7).getStateProperty("Text"));
        assertTrue(p.isTranslatableProperty("Title") && !p.isTranslatableProperty("Name"));
        assertEquals(Locale.GERMAN, m_s.getLocale());
        Properties opts = ObApplication.getRunOptions();
        // Turning on webclient.localization.enabled makes Greeting German and a fresh launch
        // render the German title; Locale.language fr then gives Hello again.
        opts.setProperty("webclient.localization.enabled", "Yes");
        assertEquals("Hallo", f.getLocalisationPropertyX("Greeting"));
        assertContains(render(launch("Pnl")), "<title>Bestellungen</title>");
        opts.setProperty("Locale.language", "fr");
        assertEquals("Hello", f.getLocalisationPropertyX("Greeting"));

        // Caching depends on the options: the session's file caches Pnl but not Sub,
        // all.properties caches Sub too, none.properties neither; assertSame marks a cached
        // object, assertNotSame a reload.
        Properties pnl = m_s.getResourceFile(Locale.ROOT, "Pnl", "panels", "panelresource");
        assertSame(pnl, m_s.getResourceFile(Locale.ROOT, "Pnl", "panels", "panelresource"));
        assertNotSame(m_s.getResourceFile(Locale.ROOT, "Sub", "panels", "panelresource"),
            m_s.getResourceFile(Locale.ROOT, "Sub", "panels", "panelresource"));
        WebClientApp all = new WebClientApp("panels/all.properties");
        assertSame(all.getResourceFile(Locale.ROOT, "Sub", "panels", "panelresource"),
            all.getResourceFile(Locale.ROOT, "Sub", "panels", "panelresource"));
        WebClientApp none = new WebClientApp("panels/none.properties");
        assertNotSame(none.getResourceFile(Locale.ROOT, "Pnl", "panels", "panelresource"),
            none.getResourceFile(Locale.ROOT, "Pnl", "panels", "panelresource"));
        assertEquals(Locale.getDefault(), none.getLocale());
    }

    @Test
    public void readsRunOptions() throws Exception
    {
        WebClientApp app = new WebClientApp(getClass().getResource("obclient.properties").toString());
        assertEquals("Test", app.getEnvironment2());
        assertEquals("1900-01-01", app.getRunOptionValue2("Environment.Test.DateInvalidValue"));
        assertNull(app.getRunOptionValue2("Environment.Test.Missing"));
        assertEquals(new URL("file:target/test-classes/panels/obclient.properties"), app.getOptionsURL());
    }

    @Test
    public void logicalEvents()
    {
        WebObPanel p = launch("Pnl");
        Pnl_ObFnc f = (Pnl_ObFnc) p.getFunction();
        WebObWindowData w = p.getPanelData();
        assertEquals("", w.enableLogicalEvent("Save", false).getValue());
        assertEquals("*Not Found", w.enableLogicalEvent("", true).getValue());
        assertEquals("", w.testLogicalEvent(2).getValue());
        // With m_unwind set, testLogicalEvent(1) throws an unwind; after eventsHandler, resuming
        // its frame yields empty text, and the inner unwind's frame is a DispatcherFrame.
        f.m_unwind = true;
        WebUnwindThrow u = assertThrows(WebUnwindThrow.class, () -> w.testLogicalEvent(1));
        f.m_unwind = false;
        p.eventsHandler(null);
        assertEquals("", ((ObCharFld) u.getFrame().resume()).getValue());
        p.eventsHandler(null);
        assertTrue(u.getInner().getFrame() instanceof DispatcherFrame);
        assertTrue(post("_evt", "Cancel"));
        m_s.resume();
        // launch, action 2, action 1 (kept while unwound, then reset), the posted logical event Cancel
        assertEquals(List.of(0, 2, 1, 1, 0, 2), f.m_actions);

        // Calling Pnl with Sub input unwinds to the sub panel, whose site shows the static sub;
        // after ObPostRun and logical event 1 the site renders empty.
        WebUnwindThrow sub = assertThrows(WebUnwindThrow.class,
            () -> m_s.m_callMgr.obCallFunction(f, in("Sub"), new Pnl_ObOut(), "panels.Pnl", "", "Java", ""));
        assertContains(render(null), "class=\"site\"><span id=\"WebStatic1\">sub</span></div>");
        WebObPanel s = (WebObPanel) ((PlexPanelFrame) sub.getFrame()).getPanel();
        s.getFunction().ObPostRun();
        s.getPanelData().testLogicalEvent(1);
        assertContains(render(null), "class=\"site\"></div>");
    }

    @Test
    public void advancedControls()
    {
        ObFunction f = launch("Pnl").getFunction();
        WebSlider slider = new WebSlider(f, new ObCharFld("Pnl"), "Bar");
        assertSame(slider, WebSlider.getControl(f, new ObCharFld("Pnl"), "Bar"));
        assertEquals(0, slider.getVal());
        slider.setSmallChange(10);
        slider.setVal(30);
        assertEquals(30, slider.getVal());
        // The hidden slider is left out of the page; progress 50 of max 200 renders as the
        // fraction 0.25.
        slider.setVisible(false);
        WebProgress progress = new WebProgress(f, new ObCharFld("Pnl"), "Prog");
        progress.setMax(200);
        progress.setVal(50);
        String html = render(null);
        assertFalse(html.contains("id=\"Bar\""));
        assertContains(html, "&quot;progress&quot;:{&quot;val&quot;:0.25}");
        slider.setVisible(true);
        // Shown again, value 30 renders as position 0.3 and small change 10 as 11 steps.
        assertContains(render(null), "&quot;steps&quot;:11", "&quot;position&quot;:{&quot;val&quot;:0.3}");

        // These values follow the active app: a new WebClientApp makes n read null, and
        // m_s.activate() brings back 2.5 and x.
        WebStaticInfo.setNumericValue("n", 2.5);
        WebStaticInfo.setCharacterValue("c", "x");
        new WebClientApp("panels/all.properties");
        assertNull(WebStaticInfo.getNumericValue("n"));
        m_s.activate();
        assertEquals("2.5x", WebStaticInfo.getNumericValue("n") + WebStaticInfo.getCharacterValue("c"));
    }

    @Test
    public void failurePaths()
    {
        WebObPanel p = launch("Pnl");
        // An unknown control ID and an unknown op each throw with a message naming the bad value.
        assertTrue(assertThrows(RuntimeException.class, () -> p.bindControl(99, null)).getMessage().contains("ID=99 does not exist"));
        WebCtrlData name = p.bindControl(8, null);
        assertTrue(assertThrows(RuntimeException.class, () -> name.exchangeData((byte) 99, new ObCharFld())).getMessage().contains("Unknown op 99"));
        // On a plain edit op 5 returns true, but op 8 throws.
        assertTrue(name.exchangeData((byte) 5, new ObCharFld()));
        assertThrows(RuntimeException.class, () -> name.exchangeData((byte) 8, new ObCharFld()));
        // Gauge makes launch throw, while Broken does not: the session completes with no child
        // calls left.
        assertThrows(WebSession.WebClientRunException.class, () -> launch("Gauge"));
        m_s.launch("panels.Pnl", new String[] { "Broken" });
        assertTrue(m_s.hasCompleted() && m_s.m_callMgr.getChildrenHashtable().isEmpty());
    }
}

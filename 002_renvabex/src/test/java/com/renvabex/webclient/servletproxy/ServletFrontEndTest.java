/*
 * Runs the servlet front end in-process with Spring's servlet mocks. init() builds a servlet from
 * name/value init-params, req() makes a POST under /ctx/app, and send() runs service() and returns
 * the response. Most tests use PassedCheckServlet, whose m_call dispatcher holds the WebSession
 * for the one browser session m_session. The parameter-only send() attaches that session and then
 * marks it not new, so successive calls continue one web session. Configuration, setup and licence
 * tests instead build servlets whose checks run before any session exists.
 */
package com.renvabex.webclient.servletproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvabex.util.IWebClientServlet;
import com.renvabex.webplex.WebSession;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSessionEvent;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The servlet front end (WebClientServlet, CallWebClientFunction) with the example application,
 * behind the licence check (PassedCheckServlet). Servlet at /ctx/app; /go/Fn launches example.Fn.
 */
public class ServletFrontEndTest
{
    /**
     * JUnit gives each test a fresh folder, deleted afterwards, for the properties and licence
     * files written below.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Shared by init() and m_session. A context init-param added in configuration() stays visible
     * to every later config built on it in that test.
     */
    private final MockServletContext m_ctx = new MockServletContext();
    private final MockHttpSession m_session = new MockHttpSession(m_ctx);

    /**
     * Init-params come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
     * the last name.
     */
    private HttpServlet init(HttpServlet s, String... params) throws ServletException
    {
        MockServletConfig cfg = new MockServletConfig(m_ctx, "WebClient");
        for (int i = 0; i < params.length; i += 2)
            cfg.addInitParameter(params[i], params[i + 1]);
        s.init(cfg);
        return s;
    }

    /**
     * Sets the URI, context path /ctx, servlet path /app and path info consistently, as a
     * container would; null pathInfo means the servlet root. Parameters come in pairs, and a
     * repeated name adds another value.
     */
    static MockHttpServletRequest req(String pathInfo, String... params)
    {
        MockHttpServletRequest r = new MockHttpServletRequest("POST", "/ctx/app" + (pathInfo == null ? "" : pathInfo));
        r.setContextPath("/ctx");
        r.setServletPath("/app");
        r.setPathInfo(pathInfo);
        for (int i = 0; i < params.length; i += 2)
            r.addParameter(params[i], params[i + 1]);
        return r;
    }

    /**
     * Static so XmlLaunchTest can reuse it together with req().
     */
    static MockHttpServletResponse send(HttpServlet s, MockHttpServletRequest r) throws Exception
    {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        s.service(r, resp);
        return resp;
    }

    /** A request of the test's browser session. */
    private MockHttpServletResponse send(HttpServlet s, String... params) throws Exception
    {
        MockHttpServletRequest r = req(null, params);
        r.setSession(m_session);
        MockHttpServletResponse resp = send(s, r);
        // Once a request has been made, the session no longer reports itself as new, as a
        // container does after the browser returns its cookie.
        m_session.setNew(false);
        return resp;
    }

    /**
     * Only works for a PassedCheckServlet. It returns null once the web session has ended, as
     * roundTrip checks.
     */
    private WebSession webSession(HttpServlet s)
    {
        return ((PassedCheckServlet) s).m_call.getWebSession(m_session);
    }

    /**
     * With no init-params, values come from WebClient.properties on the class path. A servlet
     * init-param overrides the entry, and a webclient.proppath context init-param names a file
     * that replaces that source.
     */
    @Test
    public void configuration() throws Exception
    {
        MockServletConfig cfg = new MockServletConfig(m_ctx);
        WebClientServletProperties p = new WebClientServletProperties(cfg);
        assertEquals("example.Hello", p.getEntryPoint());
        // A setting with no value reads as the empty string, not null.
        assertEquals("", p.getProperty("licensingserver.ipaddr"));
        assertEquals("tundra", p.getProperty("Define.WCTHEME"));
        cfg.addInitParameter("webclient.entry", "example.Child");
        assertEquals("example.Child", new WebClientServletProperties(cfg).getEntryPoint());

        File f = m_tmp.newFile("WebClient.properties");
        Files.write(f.toPath(), "webclient.entry=example.Quick\n".getBytes());
        m_ctx.addInitParameter("webclient.proppath", f.getAbsolutePath());
        assertEquals("example.Quick", new WebClientServletProperties(new MockServletConfig(m_ctx)).getEntryPoint());
        // The longer key webclient.entry.timeout does not satisfy webclient.entry, so a file
        // holding only it fails with ServletException.
        Files.write(f.toPath(), "webclient.entry.timeout=example.Quick\n".getBytes());
        try {
            new WebClientServletProperties(new MockServletConfig(m_ctx));
            fail();
        } catch (ServletException e) {
            assertEquals("The property 'webclient.entry' is required in WebClient.properties", e.getMessage());
        }
        // Each case pairs a proppath with a fragment of its message: a relative path, the
        // temporary folder itself, and a missing file. These fail as RuntimeException. The servlet
        // init-param wins even though m_ctx still names the valid file.
        String[][] bad = { { "conf/WebClient.properties", "is not an absolute path" },
            { m_tmp.getRoot().getPath(), "is a folder" }, { f.getPath() + ".none", "was not found" } };
        for (String[] b : bad) {
            cfg = new MockServletConfig(m_ctx);
            cfg.addInitParameter("webclient.proppath", b[0]);
            try {
                new WebClientServletProperties(cfg);
                fail(b[0]);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(b[1]));
            }
        }
    }

    /** Loads WebClientServlet and its properties in a loader that hides WebClient.properties. */
    private HttpServlet unconfiguredServlet(MockServletContext ctx) throws Exception
    {
        // A child-first loader for just the servlet and properties classes. Because they are
        // defined here, their class-path resource lookups go through this loader's getResource;
        // all other classes come from the parent.
        ClassLoader hiding = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException
            {
                // Matches WebClientServlet, WebClientServletProperties and their nested classes
                // such as WebClientServlet$1. matches() needs the whole name, so longer names fall
                // through to the parent.
                if (!n.matches("com\\.renvabex\\.webclient\\.servletproxy\\.WebClientServlet(Properties)?(\\$.*)?"))
                    return super.loadClass(n, resolve);
                // The per-name lock and the findLoadedClass check mean a second request for a name
                // returns the class already defined. Calling defineClass again would throw
                // LinkageError.
                synchronized (getClassLoadingLock(n)) {
                    Class<?> c = findLoadedClass(n);
                    if (c != null)
                        return c;
                    try {
                        byte[] b = getParent().getResourceAsStream(n.replace('.', '/') + ".class").readAllBytes();
                        return defineClass(n, b, 0, b.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(n, e);
                    }
                }
            }

            // Hides only the exact name WebClient.properties; every other resource still resolves
            // through the parent.
            public URL getResource(String n)
            {
                return n.equals("WebClient.properties") ? null : super.getResource(n);
            }
        };
        // The cast works because HttpServlet comes from the parent and is shared. A cast to
        // WebClientServlet would fail, since the class defined here differs from the test's.
        HttpServlet s = (HttpServlet) hiding.loadClass(WebClientServlet.class.getName()).getConstructor().newInstance();
        s.init(new MockServletConfig(ctx, "WebClient"));
        return s;
    }

    /**
     * Without WebClient.properties, a local request gets a setup page and can download a generated
     * file whose Define.WSACTION is taken from the request path /ctx/app. A remote request gets a
     * ServletException instead.
     */
    @Test
    public void setupPages() throws Exception
    {
        HttpServlet s = unconfiguredServlet(m_ctx);
        String page = send(s, req(null)).getContentAsString();
        assertTrue(page, page.contains("Based on your server configuration"));
        MockHttpServletResponse dl = send(s, req(null, "dl", "WebClient.properties"));
        assertEquals("attachment; filename=WebClient.properties", dl.getHeader("Content-disposition"));
        String props = dl.getContentAsString();
        assertTrue(props, props.contains("\nDefine.WSACTION=/ctx/app\n") && props.contains("\n#webclient.entry=mypackage.MyFunction\n"));
        assertFalse(props, props.contains("/MyApp/WebClient"));
        // The mock's remote host defaults to localhost; another host makes the request non-local.
        MockHttpServletRequest remote = req(null);
        remote.setRemoteHost("192.0.2.1");
        try {
            send(s, remote);
            fail();
        } catch (ServletException e) {
            assertTrue(e.getMessage().startsWith("This Web Application is not yet configured."));
        }

        // This context reads its files from the class path folder upgrade. The J2eeProxy.prop
        // found there supplies the entry, the error page and the old action path to the generated
        // file.
        s = unconfiguredServlet(new MockServletContext("upgrade"));
        page = send(s, req(null)).getContentAsString();
        assertTrue(page, page.contains("Based on your existing <code>J2eeProxy.prop</code> file"));
        props = send(s, req(null, "dl", "WebClient.properties")).getContentAsString();
        assertTrue(props, props.contains("# Entry function\nwebclient.entry=example.Hello\n"));
        assertTrue(props, props.contains("\nwebclient.errorpage.url=/old/err.jsp\n") && props.contains("\nDefine.WSACTION=/old/app\n"));
    }

    /**
     * Each entry in paths is one licence route: an empty licence file, a TCP server on a port
     * nothing listens on, and no licence settings. Every route gives a local request the
     * configuration error page and a remote one a ServletException.
     */
    @Test
    public void licenceRefusedOnEachPath() throws Exception
    {
        // Port 0 lets the OS pick a free port. Closing the socket at once leaves it unbound, so
        // the licence connection is refused.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String[][] paths = { { "licensingserver.licensefile", m_tmp.newFile("webclient.lic").getPath() },
            { "licensingserver.ipaddr", "127.0.0.1", "licensingserver.tcpport", "" + port }, {} };
        for (String[] params : paths) {
            HttpServlet s = init(new WebClientServlet(), params);
            // The answer is the error page rather than a.js, so the licence check runs before
            // component resources are served.
            String page = send(s, req(null, "_comp", "testlib", "_res", "a.js")).getContentAsString();
            assertTrue(page, page.contains(" configuration error.</h2>\nUnable to validate "));
            MockHttpServletRequest remote = req(null);
            remote.setRemoteHost("192.0.2.1");
            try {
                send(s, remote);
                fail();
            } catch (ServletException expected) {
            }
        }
    }

    /**
     * The leading slash in /css/site.css names the same resource as css/site.css: the first
     * response's ETag matches the second request and yields 304 with an empty body.
     */
    @Test
    public void componentResources() throws Exception
    {
        HttpServlet s = init(new PassedCheckServlet());
        MockHttpServletResponse css = send(s, req(null, "_comp", "testlib", "_res", "/css/site.css"));
        assertEquals("text/css", css.getContentType());
        assertEquals("body { background: url(\"/ctx/app?_comp=testlib&_res=img%2Fbg.png\"); }\n"
            + "p { background: url(\"data:image/gif;base64,R0lGODlh\"); }\n", css.getContentAsString());
        MockHttpServletRequest again = req(null, "_comp", "testlib", "_res", "css/site.css");
        again.addHeader("If-None-Match", css.getHeader("ETag"));
        MockHttpServletResponse notModified = send(s, again);
        assertEquals(304, notModified.getStatus());
        assertEquals("", notModified.getContentAsString());
        MockHttpServletResponse js = send(s, req(null, "_comp", "testlib", "_res", "a.js"));
        assertEquals("text/javascript", js.getContentType());
        assertEquals("var x = 1;\n", js.getContentAsString());
        // A missing _res or an unknown component answers 404 rather than throwing.
        assertEquals(404, send(s, req(null, "_comp", "testlib")).getStatus());
        assertEquals(404, send(s, req(null, "_comp", "none", "_res", "a.js")).getStatus());
    }

    /**
     * The root launches the entry function as UTF-8 HTML, while /go/Quick runs example.Quick and
     * then redirects. The target is a local returnurl if given, else the Referer, else /ctx/app.
     * An absolute returnurl to another host falls back to the Referer.
     */
    @Test
    public void sessionLaunch() throws Exception
    {
        HttpServlet s = init(new PassedCheckServlet());
        MockHttpServletResponse page = send(s, req(null));
        assertEquals("text/html;charset=UTF-8", page.getContentType());
        assertTrue(page.getContentAsString(), page.getContentAsString().contains("<title>Hello</title>"));

        assertEquals("/ctx/app", send(s, req("/go/Quick")).getRedirectedUrl());
        MockHttpServletRequest r = req("/go/Quick");
        r.addHeader("Referer", "http://host/from");
        assertEquals("http://host/from", send(s, r).getRedirectedUrl());
        r = req("/go/Quick", "returnurl", "/back");
        r.addHeader("Referer", "http://host/from");
        assertEquals("/back", send(s, r).getRedirectedUrl());
        r = req("/go/Quick", "returnurl", "http://other.example/");
        r.addHeader("Referer", "http://host/from");
        assertEquals("http://host/from", send(s, r).getRedirectedUrl());
        // With _type=json, the same target comes back as a location.replace call in a JSON body
        // instead of an HTTP redirect.
        MockHttpServletResponse json = send(s, req("/go/Quick", "_type", "json"));
        assertEquals("application/json", json.getContentType());
        assertTrue(json.getContentAsString(), json.getContentAsString().contains("location.replace(\n\"/ctx/app\"\n);"));
    }

    /**
     * Takes one web session through its panels. Greet builds the greeting from Name, Alert still
     * knows Ann, and Child opens a panel seeded from Hello. OK returns Answer to Hello, and Close
     * redirects to /ctx/app, completes the WebSession and leaves none held for m_session.
     */
    @Test
    public void roundTrip() throws Exception
    {
        HttpServlet s = init(new PassedCheckServlet());
        // The first request launches example.Hello in m_session; every later event goes to that
        // web session.
        send(s);
        String page = send(s, "Name", "Ann", "_evt", "Greet").getContentAsString();
        assertTrue(page, page.contains("value=\"Hello, Ann!\""));
        page = send(s, "_evt", "Alert").getContentAsString();
        assertTrue(page, page.contains("Alert for Ann</div>"));
        page = send(s, "_evt", "Child").getContentAsString();
        assertTrue(page, page.contains("<title>Child</title>") && page.contains("value=\"Answer for Ann\""));
        page = send(s, "Answer", "Yes", "_evt", "OK").getContentAsString();
        assertTrue(page, page.contains("<title>Hello</title>") && page.contains("value=\"Yes\""));
        // Taken before Close, because webSession returns null afterwards.
        WebSession ws = webSession(s);
        assertEquals("/ctx/app", send(s, "_evt", "Close").getRedirectedUrl());
        assertTrue(ws.hasCompleted());
        assertNull(webSession(s));
    }

    /**
     * _endsess=1 ends both the web session and the HTTP session, answers OK, and expires
     * WebClientCookie with max age 0. The semaphore is left with its one permit.
     */
    @Test
    public void endOfSession() throws Exception
    {
        HttpServlet s = init(new PassedCheckServlet());
        send(s);
        WebSession ws = webSession(s);
        MockHttpServletResponse resp = send(s, "_endsess", "1");
        assertEquals("OK\n", resp.getContentAsString());
        assertEquals(0, resp.getCookie("WebClientCookie").getMaxAge());
        assertTrue(m_session.isInvalid() && ws.hasCompleted());
        assertEquals(1, ws.getSemaphore().availablePermits());

        // Here _endsess arrives only in the raw body, with _redir as a parameter, and no m_session
        // is attached. A local path is followed. Another host's URL is not followed, and the plain
        // OK answer comes back instead.
        MockHttpServletRequest beacon = req(null, "_redir", "/bye");
        beacon.setContent("_endsess=1".getBytes());
        assertEquals("/bye", send(s, beacon).getRedirectedUrl());
        beacon = req(null, "_redir", "http://other.example/");
        beacon.setContent("_endsess=1".getBytes());
        resp = send(s, beacon);
        assertNull(resp.getRedirectedUrl());
        assertEquals("OK\n", resp.getContentAsString());
    }

    /**
     * _bt=1 answers New session before any launch, and after one it names the current panel,
     * Hello1_ plus its number.
     */
    @Test
    public void backtrace() throws Exception
    {
        HttpServlet s = init(new PassedCheckServlet());
        assertEquals("New session\n", send(s, "_bt", "1").getContentAsString());
        send(s);
        assertTrue(send(s, "_bt", "1").getContentAsString().matches("<panel Hello1_\\d+>\n"));
    }

    /**
     * A function that throws produces an error report carrying an Error ID of three dot-separated
     * parts, such as 12.34.abc, and the HTTP session is invalidated.
     */
    @Test
    public void errors() throws Exception
    {
        HttpServlet s = init(new PassedCheckServlet());
        MockHttpServletRequest r = req("/go/Fail");
        r.setSession(m_session);
        String page = send(s, r).getContentAsString();
        assertTrue(page, page.contains("WebClient - Error Report") && page.contains("java.lang.RuntimeException: Call to function example.Fail failed"));
        assertTrue(page, page.matches("(?s).*<p>Error ID: \\d+\\.\\d+\\.\\w+</p>.*"));
        assertTrue(m_session.isInvalid());

        // With webclient.errorpage.url the browser is redirected there instead, carrying the same
        // ID form as sessid.
        s = init(new PassedCheckServlet(), "webclient.errorpage.url", "/ctx/error.jsp");
        String url = send(s, req("/go/Fail")).getRedirectedUrl();
        assertTrue(url, url.matches("/ctx/error\\.jsp\\?sessid=\\d+\\.\\d+\\.\\w+"));

        // An HttpStatusCode thrown by beginSession becomes sendError with its status and message
        // rather than an error report.
        s = init(new PassedCheckServlet() {
            public void beginSession(WebSession sess) throws HttpStatusCode
            {
                throw new HttpStatusCode(503, "Requested service is currently unavailable.");
            }
        });
        MockHttpServletResponse busy = send(s, req(null));
        assertEquals(503, busy.getStatus());
        assertEquals("Requested service is currently unavailable.", busy.getErrorMessage());
    }

    /**
     * A container timeout reaches WebSessionListener.sessionDestroyed, which cannot end the web
     * session while its semaphore permit is taken.
     */
    @Test
    public void timeouts() throws Exception
    {
        HttpServlet s = init(new PassedCheckServlet());
        send(s);
        final WebSession ws = webSession(s);
        // Holding the only permit acts as a request in progress, so the listener thread has to
        // wait.
        ws.getSemaphore().acquire();
        Thread timeout = new Thread(() -> new WebSessionListener().sessionDestroyed(new HttpSessionEvent(m_session)));
        timeout.start();
        // After up to 200 ms the listener has still not completed the session; once the permit is
        // released, it finishes and hands the permit back.
        timeout.join(200);
        assertFalse(ws.hasCompleted());
        ws.getSemaphore().release();
        timeout.join();
        assertTrue(ws.hasCompleted());
        assertEquals(1, ws.getSemaphore().availablePermits());
        // Ending the session also removes the attribute keyed by IWebClientServlet's class name.
        assertNull(m_session.getAttribute(IWebClientServlet.class.getName()));

        // A sessionless request carrying WebClientCookie from the ended session is sent to
        // /ctx/app. The second cookie in the response is that cookie, expired with max age 0.
        MockHttpServletRequest back = req(null);
        back.setCookies(new Cookie("WebClientCookie", "com.renvabex.webclient"));
        MockHttpServletResponse resp = send(s, back);
        assertEquals("/ctx/app", resp.getRedirectedUrl());
        assertEquals(0, resp.getCookies()[1].getMaxAge());
    }

    /**
     * With cloud.properties, each page names its panel in the pnlid field, and requests address a
     * panel by that id: first Hello, then the child panel whose id starts with Child.
     */
    @Test
    public void cloudMode() throws Exception
    {
        HttpServlet s = init(new PassedCheckServlet(), "webclient.plex.propertyfilename", "cloud.properties");
        String page = send(s).getContentAsString();
        Matcher m = Pattern.compile("name=\"pnlid\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        String hello = m.group(1);
        page = send(s, "pnlid", hello, "Name", "Bob", "_evt", "Greet").getContentAsString();
        assertTrue(page, page.contains("<title>Hello</title>") && page.contains("value=\"Hello, Bob!\""));

        // The child's panel answers; on OK the child returns and Hello shows the answer.
        m = Pattern.compile("name=\"pnlid\" value=\"(Child[^\"]+)\"").matcher(send(s, "pnlid", hello, "_evt", "Child").getContentAsString());
        assertTrue(m.find());
        assertTrue(send(s, "pnlid", m.group(1)).getContentAsString().contains("value=\"Answer for Bob\""));
        page = send(s, "pnlid", m.group(1), "Answer", "Sure", "_evt", "OK").getContentAsString();
        assertTrue(page, page.contains("<title>Hello</title>") && page.contains("value=\"Sure\""));

        // A failing launch shows the error page and leaves the session's semaphore free.
        WebSession ws = webSession(s);
        MockHttpServletRequest fail = req("/go/Fail");
        fail.setSession(m_session);
        assertTrue(send(s, fail).getContentAsString().contains("WebClient - Error Report"));
        // A permit left taken by the failed launch would make the next request on this session,
        // and the timeout listener, wait.
        assertEquals(1, ws.getSemaphore().availablePermits());
    }

    /**
     * Statistics lines start with the function name and a space, and only the servlet with
     * webclient.statistics.level 1 writes them. After log.clear(), the Child event logs
     * example.Child_ObFnc and not example.Hello.
     */
    @Test
    public void statistics() throws Exception
    {
        final List<String> log = new CopyOnWriteArrayList<String>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent e) { log.add(String.valueOf(e.getMessage())); }
            public void close() {}
            public boolean requiresLayout() { return false; }
        };
        Logger logger = Logger.getLogger("com.renvabex.webclient");
        // Both servlets are built before the appender is attached, so nothing logged during init
        // is captured.
        HttpServlet plain = init(new PassedCheckServlet());
        HttpServlet s = init(new PassedCheckServlet(), "webclient.statistics.level", "1");
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);
        try {
            send(plain, req(null));
            assertFalse(log.toString(), log.stream().anyMatch(l -> l.startsWith("example.")));
            send(s);
            assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("example.Hello ")));
            log.clear();
            send(s, "_evt", "Child");
            assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("example.Child_ObFnc ")));
            assertFalse(log.toString(), log.stream().anyMatch(l -> l.startsWith("example.Hello ")));
        } finally {
            logger.removeAppender(appender);
            // setLevel(null) makes the logger inherit its parent's level again; removing the
            // appender keeps other tests' logging unchanged.
            logger.setLevel(null);
        }
    }
}

/*
 * Runs remote calls through an application's call manager against a Dispatcher on loopback. setUp
 * points locations J and C at the dispatcher's port, and Down and DownC at a port that was bound
 * and released at once, so nothing answers there. It also registers the application and a
 * root-logger appender that gathers every log message, from both the calling side and the
 * dispatcher side. Each test calls through m_app.m_callMgr and then checks the call status, the
 * outputs and the gathered log text. tearDown undoes these steps in reverse and closes the
 * dispatcher.
 */
package GarriLia.ObComms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import GarriLia.ObEnvironment.GarriLiaOptions;
import GarriLia.ObFunction.ObApplication;
import GarriLia.ObFunction.ObCallInfo;
import GarriLia.ObFunction.ObFncParameter;
import GarriLia.ObFunction.WebClientCSSocketStream;
import GarriLia.ObFunction.WebClientCSharpConversation;
import GarriLia.ObFunction.WebClientConversation;
import GarriLia.ObFunction.WebClientJavaCall;
import GarriLia.ObFunction.WebClientSocketStream;

import demo.Add_ObIn;
import demo.Add_ObOut;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Remote calls of 001_com (WebCallMgr, WebClientJavaCall / WebClientCSharpCall and their
 * conversations and streams) against the dispatcher stand-in. In this package to see the sockets.
 * Locations: J (Java) and C (C#) at the dispatcher, Down and DownC where nothing listens.
 */
public class DispatcherCallTest {

    private final List<String> m_log = new CopyOnWriteArrayList<String>();
    private final AppenderSkeleton m_appender = new AppenderSkeleton() {
        protected void append(LoggingEvent e) { m_log.add(String.valueOf(e.getMessage())); }
        public void close() {}
        public boolean requiresLayout() { return false; }
    };
    private Dispatcher m_dispatcher;
    private ObApplication m_app;
    private final GarriLiaOptions m_options = new GarriLiaOptions();

    @Before
    public void setUp() throws Exception {
        Logger.getRootLogger().addAppender(m_appender);
        m_dispatcher = new Dispatcher(0).start();
        int down;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            down = s.getLocalPort();
        }
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        for (String loc : new String[] {"J", "C", "Down", "DownC"}) {
            m_options.setProperty(loc + ".Machine", host);
            m_options.setProperty(loc + ".Port", String.valueOf(loc.startsWith("Down") ? down : m_dispatcher.getPort()));
            m_options.setProperty(loc + ".Environment", "Test");
        }
        m_app = new ObApplication() {
            { m_runOptions = m_options; }
            public URL getOptionsURL() { return null; }
        };
        ObApplication.addApp(m_app);
    }

    @After
    public void tearDown() throws Exception {
        m_app.clearReferences();
        ObApplication.removeApp();
        m_dispatcher.close();
        Logger.getRootLogger().removeAppender(m_appender);
    }

    /** Calls demo.Add (or fn) with a and b the way generated code does; returns the parameters. */
    private ObFncParameter call(String fn, String lang, String loc, int a, int b) throws Throwable {
        Add_ObIn in = new Add_ObIn();
        in.Nums.getField("A").fromString(String.valueOf(a));
        in.Nums.getField("B").fromString(String.valueOf(b));
        ObFncParameter p = new ObFncParameter(null, in, new Add_ObOut());
        m_app.m_callMgr.obCallFunction(p, fn, "Function", lang, loc);
        return p;
    }

    private static String out(ObFncParameter p, String field) {
        return ((Add_ObOut) p.m_out).Result.getField(field).toString();
    }

    private boolean logged(String text) {
        return m_log.stream().anyMatch(m -> m.contains(text));
    }

    @Test
    public void javaDispatcherCall() throws Throwable {
        ObFncParameter p = call("demo.Add_ObFnc", "Java", "J", 40, 2);
        assertTrue(p.getCallStatus());
        assertEquals("42", out(p, "Sum"));
        assertEquals("Test", out(p, "Env"));
        assertEquals("*Successful", p.m_returning.toString());
        assertEquals("-3", out(call("demo.Add", "Java", "J", -5, 2), "Sum")); // same conversation
        WebClientConversation conv = (WebClientConversation) m_app.m_callMgr.getRemoteConversation("J");
        m_app.m_callMgr.cleanUp();
        assertTrue(logged("Java CLOSE"));
        assertTrue(conv.m_socket.m_socket.isClosed());
    }

    @Test
    public void javaDispatcherFailures() throws Throwable {
        assertFalse(call("demo.Add", "Java", "Down", 1, 2).getCallStatus());
        assertTrue(logged(ObApplication.getResString("CheckDispatcher")));
        assertTrue(logged(ObApplication.getResString("ConnectFailed")));
        assertEquals(null, m_app.m_callMgr.getRemoteConversation("Down"));

        ObFncParameter p = call("demo.Missing", "Java", "J", 1, 2);
        assertFalse(p.getCallStatus());
        assertTrue(logged("Function demo.Missing was not found"));

        p = new ObFncParameter(null, new Add_ObIn(), new Add_ObOut());
        ((Add_ObIn) p.m_in).Nums.getField("A").fromString("7");
        new WebClientJavaCall(m_app.m_callMgr, "Local", null, p, "demo.Add", "Function").GarriLia();
        assertTrue(p.getCallStatus());
        assertEquals("7", out(p, "Sum"));
        assertTrue(logged(MessageFormat.format(ObApplication.getResString("LocDefFor"), "Local")));
    }

    @Test
    public void csharpDispatcherCall() throws Throwable {
        ObFncParameter p = call("demo.Add_ObFnc", "C#", "C", 3, 4);
        assertTrue(p.getCallStatus());
        assertEquals("7", out(p, "Sum"));
        assertEquals("Test", out(p, "Env"));
        assertEquals("*Successful", p.m_returning.toString());
        assertTrue(logged("C# OPEN env=Test fn= user=" + System.getProperty("user.name")));
        WebClientCSharpConversation conv = (WebClientCSharpConversation) m_app.m_callMgr.getRemoteConversation("C");
        m_app.m_callMgr.cleanUp();
        assertTrue(logged("C# CLOSE"));
        assertTrue(conv.m_socket.m_socket.isClosed());
    }

    @Test
    public void csharpDispatcherFailures() throws Throwable {
        assertFalse(call("demo.Add", "CSharp", "DownC", 1, 2).getCallStatus());
        assertTrue(logged(ObApplication.getResString("NotStartRemote")));
        assertEquals(null, m_app.m_callMgr.getRemoteConversation("DownC"));

        ObFncParameter p = call("demo.Missing", "C#", "C", 1, 2);
        assertFalse(p.getCallStatus());
        assertEquals("", p.m_returning.toString());
        assertTrue(logged("Function demo.Missing was not found"));
        assertEquals("3", out(call("demo.Add", "C#", "C", 1, 2), "Sum")); // conversation still usable

        // deAllocate disconnects even when the dispatcher is gone and the close exchange fails.
        WebClientCSharpConversation conv = (WebClientCSharpConversation) m_app.m_callMgr.getRemoteConversation("C");
        m_dispatcher.close();
        assertTrue(conv.deAllocate());
        assertTrue(conv.m_socket.m_socket.isClosed());
    }

    @Test
    public void csharpCallFailsWhenTheDispatcherIsGone() throws Throwable {
        assertTrue(call("demo.Add", "C#", "C", 1, 2).getCallStatus());
        m_dispatcher.close();
        assertFalse(call("demo.Add", "C#", "C", 1, 2).getCallStatus()); // the call request gets no reply
    }

    @Test
    public void streamsReadBackARemoteException() {
        ObCallInfo sent = ObCallInfo.createOpenRequest("Test", m_app);
        sent.m_rmtExcept = new ObRemoteException("Function demo.Add failed");
        WebClientCSSocketStream cs = new WebClientCSSocketStream(null, null, m_app);
        WebClientSocketStream java = new WebClientSocketStream(null, null, m_app);
        ByteArrayOutputStream csBytes = new ByteArrayOutputStream(), javaBytes = new ByteArrayOutputStream();
        cs.m_outputStream = new DataOutputStream(csBytes);
        java.m_outputStream = new DataOutputStream(javaBytes);
        cs.write(sent);
        java.write(sent);
        cs.m_inputStream = new DataInputStream(new ByteArrayInputStream(csBytes.toByteArray()));
        java.m_inputStream = new DataInputStream(new ByteArrayInputStream(javaBytes.toByteArray()));
        assertEquals(sent.m_rmtExcept.toString(), ((ObCallInfo) cs.read()).m_rmtExcept.getMessage());
        assertEquals(sent.m_rmtExcept.toString(), ((ObCallInfo) java.read()).m_rmtExcept.getMessage());
    }

    @Test
    public void timewaitDelaysTheOutputRead() throws Throwable {
        m_options.setProperty("Dispatchercom.timewait", "300");
        for (String lang : new String[] {"Java", "C#"}) {
            long t0 = System.nanoTime();
            assertEquals("5", out(call("demo.Add", lang, lang.equals("C#") ? "C" : "J", 2, 3), "Sum"));
            assertTrue(lang, System.nanoTime() - t0 >= 300_000_000L);
        }
        // Not a number: the Java stream ignores it, the C# stream fails the read.
        m_options.setProperty("Dispatchercom.timewait", "soon");
        assertTrue(call("demo.Add", "Java", "J", 2, 3).getCallStatus());
        assertFalse(call("demo.Add", "C#", "C", 2, 3).getCallStatus());
    }
}

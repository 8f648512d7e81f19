/*
 * JUnit tests of the web call manager of a WebClientApp built from calls/calls.properties. Most
 * tests call calls.Echo on behalf of Main_ObFnc. They write fields of the Echo_Input variable of
 * one shared Echo_ObIn and read Text of Echo_Output from one shared Echo_ObOut. The assertions
 * show that the echo appends "!" to its Text, while the inputs "fail", "abort" and "unwind" lead
 * to other outcomes. setUp builds a fresh app before each test and binds main to its call manager,
 * and tearDown removes the app held by ObApplication. The tests cover local calls, child
 * bookkeeping, calls switched to another app, prepared runnables, an M3 thread hand-off, batch
 * submission, call maps and call statistics.
 */
package calls;

import static org.junit.Assert.*;

import GarriLia.ObFunction.ObApplication;
import GarriLia.ObFunction.ObFncParameter;
import GarriLia.ObFunction.ObRunnable;
import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.WebCallMgr;
import GarriLia.ObRTTypes.ObField;

import com.cmfirstgroup.webclient.util.AppSwitchBoard;
import com.cmfirstgroup.webclient.util.LoggerWriter;
import com.ixnetor.m3.FunMapKeys;
import com.ixnetor.m3.FunctionThreadTerminate;
import com.ixnetor.m3.M3ObRunnable;
import com.ixnetor.m3.M3SemaphoreImpl;
import com.ixnetor.m3.M3Thread;
import com.ixnetor.m3.json.CallMap;
import com.renvabex.webclient.WebClientApp;
import com.renvabex.webclient.WebGarriLiaOptions;
import com.renvabex.webclient.profiler.CallStatistics;
import com.renvabex.webplex.DispatcherFrame;
import com.renvabex.webplex.WebPlexLog;
import com.renvabex.webplex.WebUnwindThrow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CallMgrTest
{
    private WebClientApp app;
    private WebCallMgr mgr;
    private final Main_ObFnc main = new Main_ObFnc();
    private final Echo_ObIn in = new Echo_ObIn();
    private final Echo_ObOut out = new Echo_ObOut();

    /**
     * Log4j appender that keeps every event it receives, in order, so that a test can check levels
     * and rendered messages afterwards; it needs no layout because append stores the raw event.
     */
    static class Events extends AppenderSkeleton
    {
        final List<LoggingEvent> events = new ArrayList<LoggingEvent>();

        protected void append(LoggingEvent e) { events.add(e); }
        public void close() { }
        public boolean requiresLayout() { return false; }
    }

    @Before
    public void setUp()
    {
        // Each test gets a new app, and main is rebound to that app's call manager.
        app = new WebClientApp("calls/calls.properties");
        mgr = app.m_callMgr;
        main.setCallMgr(app.m_callMgr);
    }

    @After
    public void tearDown()
    {
        ObApplication.removeApp();
    }

    /**
     * A field of the Echo_Input variable of the shared input group; setting it before a call
     * decides what Echo receives.
     */
    private ObField input(String name)
    {
        return in.getVariable("Echo_Input").getField(name);
    }

    /**
     * The Text field of Echo_Output, read as a string after a call.
     */
    private String result()
    {
        return out.getVariable("Echo_Output").getField("Text").toString();
    }

    @Test
    public void localCall() throws Throwable
    {
        // Attached to the WebPlexLog logger so that the ERROR events of the four calls below can
        // be counted; it is detached before the check at the end.
        Events log = new Events();
        WebPlexLog.getLog().addAppender(log);
        input("Text").fromString("hi");
        mgr.obCallFunctionx(main, in, out, "calls.Echo", "Java", "Java", "");
        assertEquals("hi!", result());

        input("Text").fromString("fail");
        // The ObFncParameter form reports the outcome through getCallStatus. After the failing
        // call the status is false and calls.Echo is still found, even though the call named the
        // function by its class name calls.Echo_ObFnc.
        ObFncParameter p = new ObFncParameter(main, in, out);
        mgr.obCallFunction(p, "calls.Echo_ObFnc", "Java", "Java", "");
        assertFalse(p.getCallStatus());
        assertNotNull(mgr.findFunction("calls.Echo"));

        // "abort" leaves the status true, but the call manager then no longer finds calls.Echo.
        input("Text").fromString("abort");
        p = new ObFncParameter(main, in, out);
        mgr.obCallFunction(p, "calls.Echo", "Java", "Java", "");
        assertTrue(p.getCallStatus());
        assertNull(mgr.findFunction("calls.Echo"));

        // "unwind" lets WebUnwindThrow pass out of obCallFunction to the caller.
        input("Text").fromString("unwind");
        try {
            mgr.obCallFunction(main, in, out, "calls.Echo", "Java", "Java", "");
            fail();
        } catch (WebUnwindThrow expected) {
        }
        WebPlexLog.getLog().removeAppender(log);
        List<String> errors = new ArrayList<String>();
        for (LoggingEvent e : log.events)
            if (e.getLevel() == Level.ERROR)
                errors.add(e.getRenderedMessage());
        // Of the four calls, only the failing one logs at ERROR level, and it logs this exact
        // message.
        assertEquals(Arrays.asList("Called function failed"), errors);
    }

    @Test
    public void childFunctions()
    {
        // A second app from calls/multi.properties, whose call manager starts out keeping its
        // children in the list returned by getChildrenVector.
        WebClientApp multi = new WebClientApp("calls/multi.properties");
        WebCallMgr mgr = multi.m_callMgr;
        Echo_ObFnc a = new Echo_ObFnc(), b = new Echo_ObFnc();
        mgr.addChild(a);
        mgr.addChild(b);
        // The child added last becomes the app's current function.
        assertSame(b, multi.getCurrentFunction());
        assertEquals(Arrays.asList(a, b), mgr.getChildrenVector());
        // getFunction by class name loads a new instance rather than returning either child.
        Object loaded = mgr.getFunction("calls.Echo_ObFnc");
        assertTrue(loaded instanceof Echo_ObFnc && loaded != a && loaded != b);
        mgr.removeChild(a);
        assertSame(b, mgr.findFunction("calls.Echo"));

        mgr.addChild(a);
        // In single-instance mode the list is emptied and a is still returned by getFunction.
        // Adding b replaces a under the same name, so the hashtable holds one entry, and removing
        // b leaves calls.Echo unfound.
        multi.setMultipleInstancesOfTheSameFunctionAllowed(false);
        assertTrue(mgr.getChildrenVector().isEmpty());
        assertSame(a, mgr.getFunction("calls.Echo_ObFnc"));
        mgr.addChild(b);
        assertSame(b, mgr.findFunction("calls.Echo"));
        assertEquals(1, mgr.getChildrenHashtable().size());
        mgr.removeChild(b);
        assertNull(mgr.findFunction("calls.Echo"));

        mgr.addChild(a);
        // Switching back empties the hashtable and keeps a, which is again found by name.
        multi.setMultipleInstancesOfTheSameFunctionAllowed(true);
        assertTrue(mgr.getChildrenHashtable().isEmpty());
        assertSame(a, mgr.findFunction("calls.Echo"));
        // The package is the name's part before the dot; a name with no dot gives null.
        assertEquals("calls", mgr.getPackage("calls.Echo", "Java"));
        assertNull(mgr.getPackage("Echo", "Java"));
    }

    @Test
    public void appSwitching() throws Throwable
    {
        // A second app built from the same options; the switch board sends calls to calls.Echo to
        // it.
        WebClientApp other = new WebClientApp("calls/calls.properties");
        app.activate();
        AppSwitchBoard board = new AppSwitchBoard();
        board.register("calls.Echo", "", "", "", other);
        // The board goes into app's user storage under the call manager's switch board key, where
        // the call below picks it up.
        app.setToUserStorage(WebCallMgr.UsrStg_AppSwitchBoard, board);
        input("Text").fromString("hi");
        mgr.obCallFunction(main, in, out, "calls.Echo", "Java", "Java", "");
        assertEquals("hi!", result());
        // Echo_ObFnc.s_app shows the function ran under other, and findApp returns app again once
        // the call is over.
        assertSame(other, Echo_ObFnc.s_app);
        assertSame(app, ObApplication.findApp());

        // A failing switched call throws IllegalStateException, and app is still restored as the
        // found app.
        input("Text").fromString("fail");
        try {
            mgr.obCallFunction(main, in, out, "calls.Echo", "Java", "Java", "");
            fail();
        } catch (IllegalStateException expected) {
        }
        assertSame(app, ObApplication.findApp());

        // Cleared so that the next assertion proves the static call reached other again.
        Echo_ObFnc.s_app = null;
        // The static form takes argument strings and a board and returns the function's results as
        // strings.
        assertArrayEquals(new String[] {"hey!"}, WebCallMgr.obCallFunction(new String[] {"hey"}, "calls.Echo", "Java", board));
        assertSame(other, Echo_ObFnc.s_app);
        try {
            // An empty board has no runtime for the function, so the call fails with this message.
            WebCallMgr.obCallFunction(null, "calls.Echo", "Java", new AppSwitchBoard());
            fail();
        } catch (RuntimeException e) {
            assertEquals("No runtime can handle the call to function 'calls.Echo'", e.getMessage());
        }

        // After app itself is registered for calls.Echo, the failing input gives status false
        // through the parameter form.
        board.register("calls.Echo", "", "", "", app);
        ObFncParameter p = new ObFncParameter(main, in, out);
        mgr.obCallFunction(p, "calls.Echo", "Java", "Java", "");
        assertFalse(p.getCallStatus());
    }

    @Test
    public void preparedCall()
    {
        main.GarriLia();
        input("Text").fromString("hi");
        // getObRunnable prepares the call without running it; ObPreRun, GarriLia and ObPostRun are
        // then called in that order.
        ObRunnable run = mgr.getObRunnable(main, in, out, "calls.Echo", "Java", "Java", "");
        assertTrue(run.ObPreRun());
        run.GarriLia();
        assertEquals("hi!", result());
        // With manual rendering set, ObPostRun unwinds with a DispatcherFrame.
        app.setHasManualRendered(true);
        try {
            run.ObPostRun();
            fail();
        } catch (WebUnwindThrow u) {
            assertTrue(u.getFrame() instanceof DispatcherFrame);
        }
        // The last displayed web function is the Echo instance that ran, and main is current
        // again.
        assertSame(Echo_ObFnc.s_last, mgr.getLastDisplayedWebFunction());
        assertSame(main, app.getCurrentFunction());
        // An unknown function yields a null runnable, not an exception.
        assertNull(mgr.getObRunnable(main, in, out, "calls.Missing", "Java", "Java", ""));
    }

    /**
     * The timeout ends the test if the semaphore hand-off with the worker thread stalls.
     */
    @Test(timeout = 10000)
    public void m3ThreadHandOff() throws Exception
    {
        // Both semaphores are put in main's user-defined map; each runnable the worker prepares
        // then appears there under M3_OBRUNNABLE.
        Map<Object, Object> map = main.getUserDefinedMap();
        M3SemaphoreImpl panel = new M3SemaphoreImpl(), function = new M3SemaphoreImpl();
        map.put(FunMapKeys.M3_PANEL_SEMAPHORE, panel);
        map.put(FunMapKeys.M3_FUNCTION_SEMAPHORE, function);
        AtomicReference<Throwable> end = new AtomicReference<Throwable>();
        Thread thread = new Thread(() -> {
            // Marks the worker as an M3 thread. Its loop only ends by an exception, which is
            // stored in end.
            M3Thread.setOnThread();
            try {
                while (true)
                    mgr.getObRunnable(main, in, out, "calls.Echo", "Java", "Java", "").GarriLia();
            } catch (Throwable e) {
                end.set(e);
            }
        });
        thread.setDaemon(true);
        thread.start();

        // Each panel.acquire waits for the worker's side of the hand-off, after which the map
        // holds the current runnable; function.release lets the worker go on.
        panel.acquire();
        M3ObRunnable first = (M3ObRunnable) map.get(FunMapKeys.M3_OBRUNNABLE);
        assertEquals("calls.Echo", first.getStrFunction());
        assertSame(in, first.getInParam());
        function.release();
        panel.acquire();
        M3ObRunnable second = (M3ObRunnable) map.get(FunMapKeys.M3_OBRUNNABLE);
        assertNotSame(first, second);
        // An event handler exception set on the runnable ends the worker with
        // FunctionThreadTerminate, whose cause is that exception.
        Exception handlerEx = new Exception("handler");
        second.setEvtHdlrEx(handlerEx);
        function.release();
        thread.join();
        assertTrue(end.get() instanceof FunctionThreadTerminate);
        assertSame(handlerEx, end.get().getCause());
    }

    @Test
    public void batchSubmit() throws Exception
    {
        input("Text").fromString("hi");
        input("Day").fromString("2021-03-04");
        ((ObVariableGroupX) main.getDatVariable()).getVariable("Main_PGM").getField("Pgm").fromString("BATCH1");
        // Pgm of Main_PGM names the job, and setSubmitNext sends the next prepared call to
        // Submit_ObFnc as a job, which it records in s_job.
        M3Thread.setSubmitNext();
        ObRunnable run = mgr.getObRunnable(main, in, out, "calls.Echo", "Java", "Java", "");
        run.ObPreRun();
        run.GarriLia();

        assertEquals("BATCH1", Submit_ObFnc.s_job.getField("Pgm").toString());
        // The job's Json field holds the call: callFnc is the function name, and obIn maps each
        // input variable to its fields.
        JSONObject json = new JSONObject(Submit_ObFnc.s_job.getField("Json").toString());
        assertEquals("calls.Echo", json.getString("callFnc"));
        JSONObject vars = json.getJSONObject("obIn").getJSONObject("Echo_Input");
        assertEquals("hi", vars.getString("Text"));
        // The date is formatted in UTC with minute precision and a numeric offset, so the expected
        // text does not depend on the machine's time zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(input("Day").getData()), vars.getString("Day"));
    }

    @Test
    public void callMapDatesFromManyThreads() throws Exception
    {
        // Four threads each build up to 500 CallMaps from their own group and check the date text.
        // For t = 2 the date is "2012-03-12". Any mismatch or exception is stored in wrong.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        AtomicReference<String> wrong = new AtomicReference<String>();
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 4; t++) {
            Echo_ObIn grp = new Echo_ObIn();
            grp.getVariable("Echo_Input").getField("Day").fromString("201" + t + "-0" + (t + 1) + "-1" + t);
            String day = utc.format(grp.getVariable("Echo_Input").getField("Day").getData());
            threads.add(new Thread(() -> {
                // A thread stops early once any thread has recorded a failure.
                for (int i = 0; i < 500 && wrong.get() == null; i++) {
                    try {
                        Object got = new CallMap("calls.Echo", "Java", "Java", "", grp).obIn().get("Echo_Input").get("Day");
                        if (!day.equals(got))
                            wrong.set(day + " came out as " + got);
                    } catch (RuntimeException e) {
                        wrong.set(e.toString());
                    }
                }
            }));
        }
        for (Thread t : threads)
            t.start();
        for (Thread t : threads)
            t.join();
        assertNull(wrong.get());
    }

    @Test
    public void optionsOnAJavaVersionOfTwoCharacters()
    {
        // The two-character version "17" is set and the stream handler flag cleared; building
        // WebGarriLiaOptions must set the flag again. The finally block puts the saved version
        // back for later tests.
        String version = System.getProperty("java.version");
        System.setProperty("java.version", "17");
        ObApplication.m_bStreamHandlerSet = false;
        try {
            new WebGarriLiaOptions(app);
            assertTrue(ObApplication.m_bStreamHandlerSet);
        } finally {
            System.setProperty("java.version", version);
        }
    }

    @Test
    public void callStatistics() throws Throwable
    {
        // The calls below find the statistics object in the app's user storage under this key.
        CallStatistics stats = new CallStatistics();
        app.setToUserStorage(CallStatistics.UsrStg_CallStatistics, stats);
        mgr.obCallFunction(main, in, out, "calls.Echo", "Java", "Java", "");
        // the database manager calls the function as a Java function
        mgr.obCallFunctionx(main, in, out, "calls.Echo", "Database", "SQL", "Db");
        Logger logger = Logger.getLogger("calls");
        Events log = new Events();
        logger.addAppender(log);
        // Across both writes, with a reset in between, the logger receives two WARN events in
        // total. Each matches the pattern, for example "calls.Echo Java Java  12 ms", so the
        // database call is also listed under the Java types.
        stats.write(new LoggerWriter(logger, "WARN"));
        stats.reset();
        stats.write(new LoggerWriter(logger, "WARN"));
        assertEquals(2, log.events.size());
        for (LoggingEvent e : log.events) {
            assertEquals(Level.WARN, e.getLevel());
            assertTrue(e.getRenderedMessage(), e.getRenderedMessage().matches("calls\\.Echo Java Java  \\d+ ms"));
        }
    }
}

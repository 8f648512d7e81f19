// Stand-in for the runtime of generated functions: the application that functions run in.
package GarriLia.ObFunction;

import GarriLia.ObEnvironment.GarriLiaOptions;
import GarriLia.ObRTTypes.ObField;

import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * One application: its call manager, run options, current function and user storage. Each thread
 * has at most one registered application (findApp). addApp and removeApp nest: addApp remembers
 * the thread's previous application and removeApp puts it back.
 */
public abstract class ObApplication {

    public static boolean m_bStreamHandlerSet = false;

    /** Application registered for each thread. */
    protected static final Map<Thread, ObApplication> m_clientApps = new ConcurrentHashMap<Thread, ObApplication>();
    private static final Map<Thread, Deque<ObApplication>> s_prevApps = new ConcurrentHashMap<Thread, Deque<ObApplication>>();

    private static final Logger s_log = Logger.getLogger(ObApplication.class);
    private static final Properties s_messages = new Properties();

    static {
        try (InputStream in = ObApplication.class.getResourceAsStream("ObMessages.properties")) {
            if (in != null) s_messages.load(in);
        } catch (Exception e) {
            s_log.error("Runtime messages not loaded", e);
        }
    }

    public ObCallMgr m_callMgr;
    protected GarriLiaOptions m_runOptions;
    protected ObApplication m_app;
    protected ObFunction m_currentFunction;
    protected Map<String, Object> m_UserStorage = new ConcurrentHashMap<String, Object>();
    protected Locale m_locale;

    /** Calls no overridable method: subclasses set up their state after this returns. */
    public ObApplication() {
        m_callMgr = new ObCallMgr(this);
    }

    public abstract URL getOptionsURL();

    // ---- per-thread registry

    public static ObApplication findApp() {
        return m_clientApps.get(Thread.currentThread());
    }

    /** Registers app for this thread; the previous one comes back on the matching removeApp. */
    public static void addApp(ObApplication app) {
        Thread t = Thread.currentThread();
        Deque<ObApplication> prev = s_prevApps.get(t);
        if (prev == null) s_prevApps.put(t, prev = new LinkedList<ObApplication>());
        prev.push(m_clientApps.get(t));
        register(t, app);
    }

    /** Unregisters this thread's application and restores the one addApp replaced, if any. */
    public static void removeApp() {
        Thread t = Thread.currentThread();
        Deque<ObApplication> prev = s_prevApps.get(t);
        ObApplication app = (prev == null || prev.isEmpty()) ? null : prev.pop();
        if (prev != null && prev.isEmpty()) s_prevApps.remove(t);
        register(t, app);
    }

    private static void register(Thread t, ObApplication app) {
        if (app == null) m_clientApps.remove(t);
        else m_clientApps.put(t, app);
    }

    // ---- run options

    public String getRunOptionValue2(String key) {
        return m_runOptions == null ? null : m_runOptions.getProperty(key);
    }

    /** Run option "Environment", or "Default" when it is absent or empty. */
    public String getEnvironment2() {
        String env = m_runOptions == null ? null : m_runOptions.getOwnProperty("Environment");
        return env == null || env.trim().length() == 0 ? "Default" : env.trim();
    }

    public static String getRunOptionValue(String key) {
        ObApplication app = findApp();
        return app == null ? null : app.getRunOptionValue2(key);
    }

    public static String getEnvironment() {
        ObApplication app = findApp();
        return app == null ? "Default" : app.getEnvironment2();
    }

    public static GarriLiaOptions getRunOptions() {
        ObApplication app = findApp();
        return app == null ? null : app.m_runOptions;
    }

    // ---- messages and logging

    /** Message text for key from ObMessages.properties; the key itself when there is none. */
    public static String getResString(String key) {
        return s_messages.getProperty(key, key);
    }

    public static String getString(String key) {
        return getResString(key);
    }

    public String getResString2(String key) {
        return getResString(key);
    }

    public static void log(String msg) {
        s_log.info(msg);
    }

    /** Formats msg with MessageFormat. */
    public static void log(String msg, Object[] args) {
        log(MessageFormat.format(msg, args));
    }

    /** Level 1 or lower is logged as an error, higher levels as information. */
    public static void log(int level, String msg) {
        if (level <= 1) s_log.error(msg);
        else s_log.info(msg);
    }

    public static void log(int level, String msg, Object[] args) {
        log(level, MessageFormat.format(msg, args));
    }

    public static void logException(Throwable e) {
        s_log.error(e.toString(), e);
    }

    public void logx(String msg) {
        log(msg);
    }

    public void logx(int level, String msg, Object[] args) {
        log(level, msg, args);
    }

    public void logExceptionx(Throwable e) {
        logException(e);
    }

    // ---- user storage and current function

    public Object getFromUserStorage(String key) {
        return m_UserStorage.get(key);
    }

    /** A null value removes the key. */
    public void setToUserStorage(String key, Object value) {
        if (value == null) m_UserStorage.remove(key);
        else m_UserStorage.put(key, value);
    }

    public void removeFromUserStorage(String key) {
        m_UserStorage.remove(key);
    }

    public ObFunction getCurrentFunction() {
        return m_currentFunction;
    }

    public void setCurrentFunction(ObFunction fn) {
        m_currentFunction = fn;
    }

    /** Closes remote conversations, drops child functions, user storage and the current function. */
    public void clearReferences() {
        m_callMgr.cleanUp();
        m_UserStorage.clear();
        m_currentFunction = null;
    }

    public ObDatabaseMgr getObDatabaseMgr() {
        return new ObDatabaseMgr(this);
    }

    /**
     * Calls a local Java function of target from outside: target is registered for this thread
     * during the call, args (may be null) fill the fields of the function's input group in
     * marshal order, and the text of the output group's fields is returned in marshal order. A
     * failed call throws a RuntimeException; WebUnwindThrow and other unchecked exceptions pass
     * through.
     */
    public static String[] obCallFunction(String[] args, String function, String callType, ObApplication target) {
        addApp(target);
        try {
            ObVariableGroup in = ObFncParameter.getGroup(function, true, target);
            ObVariableGroup out = ObFncParameter.getGroup(function, false, target);
            if (in == null || out == null) throw new IllegalArgumentException("No parameter groups for function " + function);
            List<ObField> inFields = in.fields();
            for (int i = 0; args != null && i < args.length && i < inFields.size(); i++) {
                inFields.get(i).fromString(args[i]);
            }
            ObFncParameter param = new ObFncParameter(null, in, out);
            param.m_environment = target.getEnvironment2();
            target.m_callMgr.obCallFunction(param, function, callType, "Java", "");
            if (!param.getCallStatus()) throw new RuntimeException("Call to function " + function + " failed");
            List<ObField> outFields = out.fields();
            String[] ret = new String[outFields.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = outFields.get(i).toString();
            }
            return ret;
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        } finally {
            removeApp();
        }
    }
}

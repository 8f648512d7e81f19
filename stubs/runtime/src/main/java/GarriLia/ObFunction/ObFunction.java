// Stand-in for the runtime of generated functions: base of every generated function.
package GarriLia.ObFunction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A generated function "a.b.Fn" is the class a.b.Fn_ObFnc; its parameter groups are a.b.Fn_ObIn
 * and a.b.Fn_ObOut. GarriLia() is the generated body. A function with a panel creates it itself
 * into m_panel.
 */
public abstract class ObFunction implements ObRunnable {

    private static final String FNC = "_ObFnc";

    /** What m_handler must offer. */
    public interface Handler {
        void clearReferences();
    }

    protected ObFncParameter m_parameter;
    protected Handler m_handler;
    protected Object m_panel;
    public boolean m_hasReturned;
    private ObCallMgr m_callMgr;
    private ObCall m_obCall;
    private final Map<String, ObVariableGroupX> m_groups = new HashMap<String, ObVariableGroupX>();
    private final Map<Object, Object> m_userDefinedMap = Collections.synchronizedMap(new HashMap<Object, Object>());

    public abstract void GarriLia();

    public boolean ObPreRun() {
        return true;
    }

    /** Runs exit, marks the function returned and makes its caller the current function again. */
    public void ObPostRun() {
        exit();
        m_hasReturned = true;
        ObApplication app = getApp();
        if (app != null && app.getCurrentFunction() == this) {
            app.setCurrentFunction(getCaller());
        }
    }

    public boolean exit() {
        return true;
    }

    public boolean hasReturned() {
        return m_hasReturned;
    }

    public Object getPanel() {
        return m_panel;
    }

    /** The calling function, from the parameters; null without one. */
    public ObFunction getCaller() {
        return m_parameter == null ? null : m_parameter.getCallerFncData();
    }

    public void setCallMgr(ObCallMgr callMgr) {
        m_callMgr = callMgr;
    }

    public ObCallMgr getCallMgr() {
        return m_callMgr;
    }

    /** The application of the call manager. */
    public ObApplication getApp() {
        return m_callMgr == null ? null : m_callMgr.getApp();
    }

    /** Takes the parameters of this call; they record this function as the called one. */
    public void setFunctionParameters(ObFncParameter param) {
        m_parameter = param;
        param.m_calledFncData = this;
    }

    public void setObCall(ObCall call) {
        m_obCall = call;
    }

    public Map<Object, Object> getUserDefinedMap() {
        return m_userDefinedMap;
    }

    /**
     * The group of class name, e.g. "Fn_ObIn" (taken in this function's package) or
     * "a.b.Fn_ObIn". It is created on first use and kept, so later lookups see the same values.
     */
    public ObVariableGroupX getObVariableGroupX(String name) {
        ObVariableGroupX g = m_groups.get(name);
        if (g == null) {
            String cls = getClass().getName();
            cls = name.indexOf('.') >= 0 || cls.indexOf('.') < 0 ? name : cls.substring(0, cls.lastIndexOf('.') + 1) + name;
            try {
                g = (ObVariableGroupX) loadClass(cls).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("No variable group " + cls, e);
            }
            m_groups.put(name, g);
        }
        return g;
    }

    /** The function's local variables: group "<Fn>_ObDat". */
    public ObVariableGroup getDatVariable() {
        return getObVariableGroupX(getShortImplName() + "_ObDat");
    }

    public String getFunctionName() {
        return getImplName();
    }

    /** "a.b.Fn" for class a.b.Fn_ObFnc. */
    public String getImplName() {
        return baseName(getClass().getName());
    }

    /** "Fn" for class a.b.Fn_ObFnc. */
    public String getShortImplName() {
        String n = getImplName();
        return n.substring(n.lastIndexOf('.') + 1);
    }

    public void clearReferences() {
        m_parameter = null;
        m_obCall = null;
        m_panel = null;
        m_groups.clear();
        m_userDefinedMap.clear();
    }

    /**
     * A new instance of function name ("a.b.Fn" or "a.b.Fn_ObFnc"); null when there is no such
     * class. The two flags of the runtime's loader have no meaning for the stand-in.
     */
    public static ObFunction loadFunction(String name, boolean flag1, boolean flag2, ObApplication app) throws ReflectiveOperationException {
        Class<?> c;
        try {
            c = loadClass(baseName(name) + FNC);
        } catch (ClassNotFoundException e) {
            return null;
        }
        return (ObFunction) c.getDeclaredConstructor().newInstance();
    }

    /** name without a trailing "_ObFnc". */
    static String baseName(String name) {
        return name.endsWith(FNC) ? name.substring(0, name.length() - FNC.length()) : name;
    }

    /** Loads through the thread's context class loader (set by the application), else this one. */
    static Class<?> loadClass(String name) throws ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return Class.forName(name, true, cl != null ? cl : ObFunction.class.getClassLoader());
    }
}

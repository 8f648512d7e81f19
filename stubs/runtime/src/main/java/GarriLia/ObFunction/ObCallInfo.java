// Stand-in for the runtime of generated functions: request or reply header exchanged with a dispatcher.
package GarriLia.ObFunction;

import GarriLia.ObComms.ObRemoteException;

public class ObCallInfo {

    public static final String OBCALL_OPEN = "OPEN";
    public static final String OBCALL_CLOSE = "CLOSE";
    public static final String OBCALL_FUNCTION = "FUNCTION";

    public String m_operation;
    public String m_environment;
    public String m_functionName = "";
    public String m_userId = "";
    public ObRemoteException m_rmtExcept;

    /** The operation, and the application whose environment the request names (may be null). */
    public ObCallInfo(String operation, ObApplication app) {
        m_operation = operation;
        m_environment = app == null ? "Default" : app.getEnvironment2();
    }

    /** Open request for environment by the local user (system property user.name). */
    public static ObCallInfo createOpenRequest(String environment, ObApplication app) {
        ObCallInfo ci = new ObCallInfo(OBCALL_OPEN, app);
        ci.m_environment = environment;
        ci.m_userId = System.getProperty("user.name", "");
        return ci;
    }

    public static ObCallInfo createCloseRequest(ObApplication app) {
        return new ObCallInfo(OBCALL_CLOSE, app);
    }

    public static ObCallInfo createCallRequest(String function, ObApplication app) {
        ObCallInfo ci = new ObCallInfo(OBCALL_FUNCTION, app);
        ci.m_functionName = function;
        return ci;
    }
}

// Stand-in for the runtime of generated functions: database manager.
package GarriLia.ObFunction;

/**
 * The stand-in has no database: callStoredProcedurex runs the procedure as a local Java function
 * of that name through the application's call manager.
 */
public class ObDatabaseMgr {

    private final ObApplication m_app;

    public ObDatabaseMgr(ObApplication app) {
        m_app = app;
    }

    public void callStoredProcedurex(ObFunction fromFnc, ObVariableGroup in, ObVariableGroup out, String name) throws Throwable {
        m_app.m_callMgr.obCallFunction(fromFnc, in, out, name, "Java", "Java", "");
    }
}

// Stand-in for the runtime of generated functions: one call of a function.
package GarriLia.ObFunction;

/**
 * A call of a function: local Java, remote Java or remote C#. A location "L" is remote when the
 * run option "L.Machine" names a host; "L.Port" gives its port and "L.Secure"=YES asks for SSL.
 */
public abstract class ObCall implements ObRunnable {

    protected ObCallMgr m_callMgr;
    protected String m_logicalLocation;
    protected String m_remoteMachine;
    protected ObFncParameter m_fncParam;
    protected String m_strFunction;
    protected String m_strType;

    public ObCall(ObCallMgr callMgr, String logicalLocation, String remoteMachine, ObFncParameter fncParam, String function, String type) {
        m_callMgr = callMgr;
        m_logicalLocation = logicalLocation;
        m_remoteMachine = remoteMachine;
        m_fncParam = fncParam;
        m_strFunction = function;
        m_strType = type;
    }

    /**
     * Chooses the call: without a remote machine for prgLocation a local Java call; otherwise a
     * remote C# call when language is C#, CSharp or C#.NET (any case), else a remote Java call.
     * callMgr must be an ObCallMgr.
     */
    public static ObCall getCallType(ObFncParameter fncParam, String functionName, String callType, String language, String prgLocation, WebCallMgr callMgr) {
        ObCallMgr mgr = (ObCallMgr) callMgr;
        String machine = null;
        if (prgLocation != null && prgLocation.length() > 0 && mgr.getApp() != null) {
            machine = mgr.getApp().getRunOptionValue2(prgLocation + ".Machine");
        }
        if (machine == null || machine.trim().length() == 0) {
            return new ObLocalJavaCall(mgr, prgLocation, null, fncParam, functionName, callType);
        }
        machine = machine.trim();
        String lang = language == null ? "" : language.trim().toUpperCase();
        if (lang.equals("C#") || lang.equals("CSHARP") || lang.equals("C#.NET")) {
            return new ObRemoteCSHARPCall(mgr, prgLocation, machine, fncParam, functionName, callType);
        }
        return new ObRemoteJavaCall(mgr, prgLocation, machine, fncParam, functionName, callType);
    }

    public abstract void GarriLia();

    public boolean ObPreRun() {
        return true;
    }

    public void ObPostRun() {
    }
}

// Stand-in for the runtime of generated functions: call of a Java function in the same application.
package GarriLia.ObFunction;

/**
 * ObPreRun loads the function through the call manager and prepares it (not yet returned); GarriLia runs it (doing
 * ObPreRun first if nobody did); ObPostRun lets the function finish (exit, returned flag).
 */
public class ObLocalJavaCall extends ObCall {

    protected ObFunction m_calledFunction;
    private boolean m_prepared;

    public ObLocalJavaCall(ObCallMgr callMgr, String logicalLocation, String remoteMachine, ObFncParameter fncParam, String function, String type) {
        super(callMgr, logicalLocation, remoteMachine, fncParam, function, type);
    }

    /** False, with call status false, when the function cannot be loaded. */
    public boolean ObPreRun() {
        m_prepared = true;
        m_calledFunction = m_callMgr.getFunction(m_strFunction);
        if (m_calledFunction == null) {
            m_fncParam.setCallStatus(false);
            ObApplication.log(ObApplication.getResString("CheckCP1"), new Object[] {m_strFunction});
            return false;
        }
        // A reused (single-instance) function starts this run not yet returned.
        m_calledFunction.m_hasReturned = false;
        m_callMgr.addChild(m_calledFunction);
        m_calledFunction.setCallMgr(m_callMgr);
        m_fncParam.setCallStatus(true);
        m_calledFunction.setFunctionParameters(m_fncParam);
        return true;
    }

    public void GarriLia() {
        if (!m_prepared) ObPreRun();
        if (m_calledFunction != null) m_calledFunction.GarriLia();
    }

    public void ObPostRun() {
        if (m_calledFunction != null) m_calledFunction.ObPostRun();
    }
}

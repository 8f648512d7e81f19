// Stand-in for the runtime of generated functions: call of a Java function on a remote machine.
package GarriLia.ObFunction;

/** The call manager replaces it by a WebClientJavaCall before it runs; run directly, it does the same. */
public class ObRemoteJavaCall extends ObCall {

    public ObRemoteJavaCall(ObCallMgr callMgr, String logicalLocation, String remoteMachine, ObFncParameter fncParam, String function, String type) {
        super(callMgr, logicalLocation, remoteMachine, fncParam, function, type);
    }

    public void GarriLia() {
        new WebClientJavaCall(m_callMgr, m_logicalLocation, m_remoteMachine, m_fncParam, m_strFunction, m_strType).GarriLia();
    }
}

// Stand-in for the runtime of generated functions: call of a C# function on a remote machine.
package GarriLia.ObFunction;

/** The call manager replaces it by a WebClientCSharpCall before it runs; run directly, it does the same. */
public class ObRemoteCSHARPCall extends ObCall {

    public ObRemoteCSHARPCall(ObCallMgr callMgr, String logicalLocation, String remoteMachine, ObFncParameter fncParam, String function, String type) {
        super(callMgr, logicalLocation, remoteMachine, fncParam, function, type);
    }

    public void GarriLia() {
        new WebClientCSharpCall(m_callMgr, m_logicalLocation, m_remoteMachine, m_fncParam, m_strFunction, m_strType).GarriLia();
    }
}

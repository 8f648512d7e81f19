/*
 * Runs a function call over a conversation shared per logical location through the call manager.
 * It reuses that conversation or creates and registers one, allocates it, and on success hands the
 * function name and parameters to it. A failed allocation removes the conversation and marks the
 * call failed.
 */
package GarriLia.ObFunction;

public class WebClientCSharpCall extends ObCall {

	public WebClientCSharpCall(ObCallMgr parentCallMgr, String strLocation, String strMachine, ObFncParameter fncParam, String strFunction, String strType) { 
		super(parentCallMgr, strLocation, strMachine, fncParam, strFunction, strType);
	}
	
	@Override
	public boolean ObPreRun() {
		return true;
	}

	@Override
	public void ObPostRun() {
	}

	@Override
	public void GarriLia() {
		// Status starts as success and is set false on each failure path below.
		m_fncParam.setCallStatus(true);
		WebClientCSharpConversation conv = (WebClientCSharpConversation) m_callMgr.getRemoteConversation(m_logicalLocation); 
		if (conv == null) {
			conv = new WebClientCSharpConversation(m_logicalLocation, m_remoteMachine, m_callMgr.getApp());
			m_callMgr.addRemoteConversation(m_logicalLocation, conv);
		} 
		try {
			if (!conv.allocate()) {
				m_callMgr.removeRemoteConversation(m_logicalLocation);
				m_fncParam.setCallStatus(false);  
				return;
			}
		} catch (Exception e) {
			m_fncParam.setCallStatus(false);
			m_callMgr.getApp().logExceptionx(e);
			return;
		}
		m_fncParam.m_environment = conv.getEnvironment();
		conv.callFunction(m_strFunction,m_fncParam);
	}
}

/*
 * Runs a function either locally or over a WebClientConversation. With no remote machine it logs
 * that fact and delegates to ObLocalJavaCall, running its post-run step as well. Otherwise it
 * reuses or creates the conversation registered for the logical location, allocates it and calls
 * the function. A failed allocation removes the conversation, marks the call failed and logs a
 * connect failure.
 */
package GarriLia.ObFunction;

public class WebClientJavaCall extends ObCall
{		
	/**
	 * These fields hide the inherited ones of the same name, so this class reads the values set in
	 * its own constructor.
	 */
	String m_logicalLocation = null;
	String m_remoteMachine = null;
	
	public WebClientJavaCall(ObCallMgr parentCallMgr, String strLocation, String strMachine, ObFncParameter fncParam, String strFunction, String strType) { 
		super(parentCallMgr, strLocation, strMachine, fncParam, strFunction, strType);
		m_logicalLocation = strLocation;
		m_remoteMachine = strMachine;
		m_fncParam = fncParam;
		m_strFunction = strFunction;
		m_strType = strType;
	}

	@Override
	public final void GarriLia() {		
		if (m_remoteMachine == null) {
			Object[] args = {m_logicalLocation};
			ObApplication.log(ObApplication.getResString("LocDefFor"), args); //$NON-NLS-1$
			ObLocalJavaCall conv = new ObLocalJavaCall(m_callMgr, m_logicalLocation, m_remoteMachine, m_fncParam, m_strFunction, m_strType);
			conv.GarriLia();	
			conv.ObPostRun();
			return;
		}
		
		WebClientConversation conv = (WebClientConversation) m_callMgr.getRemoteConversation(m_logicalLocation); 
		ObApplication application = ObApplication.findApp();
		if (conv == null) {
			conv = new WebClientConversation(m_logicalLocation, m_remoteMachine, application);
			m_callMgr.addRemoteConversation(m_logicalLocation, conv);
		}
		try {
			if (!conv.allocate()) {
				m_callMgr.removeRemoteConversation(m_logicalLocation);
				m_fncParam.setCallStatus(false);
				ObApplication.log(ObApplication.getResString("ConnectFailed")); //$NON-NLS-1$
				return;
			}
		} catch (Exception e) {
			m_fncParam.setCallStatus(false);
			ObApplication.logException(e);
			return;
		}
		conv.callFunction(m_strFunction,m_fncParam);
	}
	
	@Override
	public boolean ObPreRun() {
		return true;
	}
	
	@Override
	public void ObPostRun() {
		return;
	}
}

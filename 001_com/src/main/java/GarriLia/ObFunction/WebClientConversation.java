/*
 * Follows the same conversation flow as the C# variant, but over WebClientSocketStream and with
 * the static ObApplication logging and run option calls. allocate() connects and exchanges an open
 * request. callFunction() sends the function request and a clone of the input group, then copies
 * the results back. deAllocate() sends a close request and disconnects.
 */
package GarriLia.ObFunction;

import GarriLia.ObComms.ObConversation;
import GarriLia.ObComms.ObRemoteException;
import GarriLia.ObRTTypes.ObCharFld;

public class WebClientConversation extends ObConversation
{
	public WebClientSocketStream m_socket = null;
	protected String m_environment = null;
	
	public static final String _Environment = ".Environment"; //$NON-NLS-1$
	
	public WebClientConversation(String strLocId, String strMachine, ObApplication obapp) {
		super(strLocId, strMachine, obapp);
		m_environment = ObApplication.getRunOptionValue(strLocId + _Environment);
		if ((m_environment == null) || m_environment.length() == 0) {
            m_environment = "Default"; //$NON-NLS-1$
        }

        m_callInfo = ObCallInfo.createOpenRequest(m_environment,obapp);		
	}
	
	/**
	 * Returns at once if already allocated; otherwise it connects, reusing an existing socket
	 * object, and treats a thrown exception or a remote exception in the reply as failure.
	 */
	public boolean allocate() {
		if (m_allocated) {
            return true;
        }
		if (m_socket != null) {
            m_allocated = m_socket.connectClient(m_secureConnection, m_location);
        } else {
			m_socket = new WebClientSocketStream(m_system,m_port,m_obapp);
			m_allocated = m_socket.connectClient(m_secureConnection, m_location);
		}
		if (!m_allocated) {
			ObApplication.logException(new ObRemoteException(ObApplication.getResString("NotStartRemote"))); //$NON-NLS-1$
		    return false;
		}
		m_callInfo = ObCallInfo.createOpenRequest(m_environment, m_obapp);
		try {
			m_socket.write(m_callInfo);
			m_callInfo = (ObCallInfo)m_socket.read();
		}
		catch (Exception e) {
			ObApplication.logException(e);
			m_allocated = false;
			return false;
		}
		if (m_callInfo.m_rmtExcept != null) {
			ObApplication.logException(m_callInfo.m_rmtExcept);
			m_allocated = false;
			return false;		
		}
		return m_allocated;
	}

	@Override
	public boolean deAllocate() {
		m_callInfo = ObCallInfo.createCloseRequest(m_obapp);
		// Disconnect and the flag reset happen even when the write or read throws; the exception
		// still reaches the caller.
		try {
			m_socket.write(m_callInfo);
			m_callInfo = (ObCallInfo)m_socket.read();
		}
		finally {
			m_socket.Disconnect();
			m_allocated = false;
		}
		return true;
	}

	public void callFunction(String strFunction, ObFncParameter fncParam) {
		
		ObFncParameter afp;
		try {
			m_callInfo = ObCallInfo.createCallRequest(strFunction, m_obapp);
			m_callInfo.m_environment = m_environment;
			
			m_socket.write(m_callInfo);
		}
		catch (Exception e) {
			// deAllocate has no catch of its own, so an exception from the close exchange
			// propagates out of callFunction here.
			deAllocate();
			
			ObApplication.logException(e);
			return;
		}
		try {
			// CloneNotSupportedException is rethrown unchecked; this write and the reset after it
			// sit outside any other catch.
			m_socket.write((ObVariableGroup)fncParam.m_in.clone());
		} 
		catch (CloneNotSupportedException cnse) {
			throw new RuntimeException(cnse);
		}
		m_socket.resetOutputStream();
		
		try {
			m_callInfo = (ObCallInfo) m_socket.read();
			// A remote exception in the reply marks the call failed with an empty returning
			// status, like the read failure below except that the connection is kept.
			if (m_callInfo.m_rmtExcept != null) {
				ObApplication.logException(m_callInfo.m_rmtExcept);
				fncParam.setReturningStatus(new ObCharFld("")); //$NON-NLS-1$
				fncParam.setReturnedStatus();
				fncParam.setCallStatus(false);
				return;
			}
		} 
		catch (Exception e) {
			fncParam.setReturningStatus(new ObCharFld("")); //$NON-NLS-1$
			fncParam.setReturnedStatus();
			fncParam.setCallStatus(false);
			deAllocate();
			return;
		}
		// This read and the copies after it sit outside any try, so their exceptions reach the
		// caller instead of marking the call failed.
		afp = (ObFncParameter)m_socket.read();

		fncParam.m_out.copy(afp.m_out);
		fncParam.m_in.copy(afp.m_in);
		fncParam.setReturningStatus(afp.m_returning);
		fncParam.setReturnedStatus();
		if (m_callInfo.m_rmtExcept != null) 
			ObApplication.logException(m_callInfo.m_rmtExcept);
		
		return;
	}
	
	public String getEnvironment() {
		return new String(m_environment);
	}
}

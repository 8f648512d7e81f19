/*
 * Holds one client connection for a logical location and drives its exchange through
 * WebClientCSSocketStream. allocate() connects and sends an open request. callFunction() sends a
 * function request followed by the input parameters, then reads back the results. deAllocate()
 * sends a close request and disconnects. The environment name is fixed at construction and sent
 * with open and function requests.
 */
package GarriLia.ObFunction;

import GarriLia.ObComms.ObConversation;
import GarriLia.ObComms.ObRemoteException;
import GarriLia.ObRTTypes.ObCharFld;

public final class WebClientCSharpConversation extends ObConversation {

	public WebClientCSSocketStream m_socket = null;
	protected String m_environment = null;
	public final static String _Environment = ".Environment"; //$NON-NLS-1$
	
	public WebClientCSharpConversation(String strLocId, String strMachine, ObApplication obapp) {
		super(strLocId, strMachine, obapp);
		// For location Srv1 the run option key is Srv1.Environment; a missing or empty value
		// becomes Default.
		m_environment = obapp.getRunOptionValue2(strLocId + _Environment);
		if ((m_environment == null) || m_environment.length() == 0) {
            m_environment = "Default"; //$NON-NLS-1$
        }

        m_callInfo = ObCallInfo.createOpenRequest(m_environment,m_obapp);
	}
	
	public boolean allocate() {
		// An already allocated conversation returns at once, so the open exchange happens once per
		// connection.
		if (m_allocated) {
            return true;
        }
		// The socket object is kept across reconnects and created only the first time.
		if (m_socket != null) {
            m_allocated = m_socket.connectClient(m_secureConnection, m_location);
        } else {
			m_socket = new WebClientCSSocketStream(m_system,m_port,m_obapp);
			m_allocated = m_socket.connectClient(m_secureConnection, m_location);
		}
		if (!m_allocated) {
			m_obapp.logExceptionx(new ObRemoteException(m_obapp.getResString2("NotStartRemote"))); //$NON-NLS-1$
		    return false;
		}
		m_callInfo = ObCallInfo.createOpenRequest(m_environment, m_obapp);
		try {
			m_socket.write(m_callInfo);
			m_callInfo = (ObCallInfo)m_socket.read();
		} catch (Exception e) {
			m_obapp.logExceptionx(e);
			m_allocated = false;
			return false;
		}
		// A reply carrying a remote exception means the open was refused, and the conversation
		// stays unallocated.
		if (m_callInfo.m_rmtExcept != null) {
			m_obapp.logExceptionx(m_callInfo.m_rmtExcept);
			m_allocated = false;
			return false;		
		}
		return m_allocated;
	}

	@Override
	public boolean deAllocate() {
		// Exceptions are logged and swallowed, the finally block always disconnects and clears the
		// flag, and every path returns true.
		m_callInfo = ObCallInfo.createCloseRequest(m_obapp);
		try {
			m_socket.write(m_callInfo);
			m_callInfo = (ObCallInfo)m_socket.read();
		} catch (Exception e) {
			m_obapp.logExceptionx(e);
			return true;
		} finally {
			m_socket.Disconnect();
			m_allocated = false;
		}
		return true;
	}

	/**
	 * Exchange order: a function request, a reply checked for a remote exception, the cloned input
	 * group, then a reply call info and an ObFncParameter holding the results. Each failure sets
	 * an empty returning status, marks it returned and sets the call status false.
	 */
	public void callFunction(String strFunction, ObFncParameter fncParam) {
		
		ObFncParameter afp;
		try {
			m_callInfo = ObCallInfo.createCallRequest(strFunction, m_obapp);
			m_callInfo.m_environment = m_environment;
			
			m_socket.write(m_callInfo);
			m_socket.resetOutputStream();
			m_callInfo = (ObCallInfo)m_socket.read();
			if (m_callInfo.m_rmtExcept != null) {
				m_obapp.logExceptionx(m_callInfo.m_rmtExcept);
				fncParam.setReturningStatus(new ObCharFld("")); //$NON-NLS-1$
				fncParam.setReturnedStatus();
				fncParam.setCallStatus(false);
				return;
			}
			
			m_socket.write((ObVariableGroup)fncParam.m_in.clone());
			m_socket.resetOutputStream();

		} catch (Exception e) {
			// A failure while sending drops the connection and fails the call.
			deAllocate();
			
			m_obapp.logExceptionx(e);
			fncParam.setReturningStatus(new ObCharFld("")); //$NON-NLS-1$
			fncParam.setReturnedStatus();
			fncParam.setCallStatus(false);
			return;
		}
		try {
			m_callInfo = (ObCallInfo) m_socket.read();
			if (m_callInfo.m_rmtExcept != null) {
				m_obapp.logExceptionx(m_callInfo.m_rmtExcept);
				fncParam.setReturningStatus(new ObCharFld("")); //$NON-NLS-1$
				fncParam.setReturnedStatus();
				fncParam.setCallStatus(false);
				return;
			}
	
			afp = (ObFncParameter)m_socket.read();
			
			// Results are copied into the caller's existing groups rather than replacing them.
			fncParam.m_out.copy(afp.m_out);
			fncParam.m_in.copy(afp.m_in);
	
			fncParam.setReturningStatus(afp.m_returning);
			fncParam.setReturnedStatus();
		} catch (Exception e) {
			fncParam.setReturningStatus(new ObCharFld("")); //$NON-NLS-1$
			fncParam.setReturnedStatus();
			fncParam.setCallStatus(false);
			deAllocate();
			return;
		}
		if (m_callInfo.m_rmtExcept != null) 
			m_obapp.logExceptionx(m_callInfo.m_rmtExcept);	
		
		return;
	}
	
	public String getEnvironment() {
		// Returns a new String with the same characters rather than the field itself.
		return new String(m_environment);
	}
}

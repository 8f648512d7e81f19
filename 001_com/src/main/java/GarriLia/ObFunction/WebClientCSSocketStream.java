/*
 * Reads and writes length-prefixed UTF-8 messages on a socket stream for remote function calls.
 * Every message starts with a string tag that read() dispatches on, and write() picks the tag from
 * the type of object it is given. The function name and environment are kept in fields when a
 * function request is read, and the name also when one is written. A later OUT_PARM or IN_PARM
 * read uses that name to look up its parameter groups, so a function request must pass through the
 * same stream first. Failures in both directions are logged and not rethrown, and read() then
 * returns null.
 */
package GarriLia.ObFunction;

import GarriLia.ObComms.ObDataSocketStream2;
import GarriLia.ObComms.ObRemoteException;
import GarriLia.ObRTTypes.ObCharFld;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StreamCorruptedException;

public final class WebClientCSSocketStream extends ObDataSocketStream2 {
	/**
	 * Set from the latest function request read, and the function name also from the latest one
	 * written; the parameter-message branches of read() depend on them.
	 */
	private String m_strFunction;
	private String m_strEnv;
	
	public static final String _ObFnc = "_ObFnc";
	/**
	 * Tags that introduce parameter data; read() and write() compare against these exact strings.
	 */
	public static final String OUT_PARM = "OUT_PARM"; //$NON-NLS-1$
	public static final String IN_PARM = "IN_PARM"; //$NON-NLS-1$
	
	public static final String UTF8 = "UTF8";
	
	public WebClientCSSocketStream(String sis, Integer port, ObApplication obapp) {
		super(sis, port, obapp);
	}
	
	public WebClientCSSocketStream() {
	}

	// Each string is preceded by its length as a 4-byte little endian int
	private String readPrefixedString() throws IOException {
		// With readInt assembling bytes high first, as DataInput specifies, the bytes 05 00 00 00
		// read as 0x05000000 and reverse to 5. A negative length is treated as a corrupted stream.
		int len = Integer.reverseBytes(m_inputStream.readInt());
		if (len < 0) {
			throw new StreamCorruptedException();
		}
		// The buffer is capped at 8192 bytes so a large declared length is not allocated up front;
		// for len 20000 the loop reads at most 8192, 8192 and 3616 bytes. For len 0 the loop is
		// skipped and an empty string results.
		byte chunk[] = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			// read may return fewer bytes than asked, so the loop runs until remaining reaches
			// zero; end of stream before that is an EOFException.
			int n = m_inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toString(UTF8);
	}

	
	/**
	 * Returns an ObCallInfo for open, close, function and RMTEXCEPT tags, or an ObFncParameter for
	 * OUT_PARM and IN_PARM. An unknown tag, a parameter group that is not found, or any exception
	 * yields null.
	 */
	public Object read() {
		Object retObj = null;
		ObApplication obapp = ObApplication.findApp();
		
		ObCallInfo callInfo;
		
		try {

			// Each string is preceded by its length as a 4-byte little endian int
			String operation = readPrefixedString();  //Read Operation

			if (operation.equals(ObCallInfo.OBCALL_OPEN)) {
				String strEnv = readPrefixedString();
				strEnv = strEnv.trim();
				
				callInfo = ObCallInfo.createOpenRequest(strEnv, m_obapp);
				
				// Older versions send no user id, use the peer address instead
				String userId;
				// When isPre610 reports false, the user id is read as a third string.
				if (!ObVersionInfo.isPre610(m_obapp)) {
                    userId = readPrefixedString();
				} else
                    userId = m_socket.getInetAddress().toString();
				callInfo.m_userId = userId;
				
				retObj = callInfo;
			} else if (operation.equals(ObCallInfo.OBCALL_CLOSE)) {
                callInfo = ObCallInfo.createCloseRequest(m_obapp);
                callInfo.m_userId = m_socket.getInetAddress().toString();
                retObj = callInfo;
			} else if (operation.equals(ObCallInfo.OBCALL_FUNCTION)) {

				// Kept in fields, not only in the returned ObCallInfo, because the following
				// OUT_PARM or IN_PARM message carries no function name of its own.
				m_strEnv = readPrefixedString();
				m_strEnv = m_strEnv.trim();

				m_strFunction = readPrefixedString();
				m_strFunction = m_strFunction.trim();
				
				callInfo = new ObCallInfo("", m_obapp); //$NON-NLS-1$
				callInfo.m_operation = new String(ObCallInfo.OBCALL_FUNCTION);
				
				callInfo.m_functionName = m_strFunction;
				callInfo.m_environment = m_strEnv;
				callInfo.m_userId = m_socket.getInetAddress().toString();
				retObj = callInfo;
			} else if (operation.equals(OUT_PARM)) {
				// create a response to return function parameters to ob
				String returning = readPrefixedString();
				
				// Both groups are looked up by the remembered function name; if either is not
				// found, read() returns null without logging.
				ObVariableGroup outVars = ObFncParameter.getGroup(m_strFunction, true, m_obapp);
				if (outVars == null)  {
					return null;
				}
				ObVariableGroup inVars = ObFncParameter.getGroup(m_strFunction, false, m_obapp);
				if (inVars == null) 
					return null;
				
				// Optional delay in milliseconds from the run option; a non-numeric value throws
				// NumberFormatException, which the last catch logs before null is returned.
				String timewait = obapp.getRunOptionValue2("Dispatchercom.timewait"); //$NON-NLS-1$
				if (timewait != null)
					Thread.sleep(Integer.parseInt(timewait));
				
				// The first group is read before the second, which must match the order in which
				// the sender wrote them.
				outVars.readVariablesFromCSStream(m_inputStream);
				inVars.readVariablesFromCSStream(m_inputStream);

				ObFncParameter form = new ObFncParameter((ObFunction) null, outVars, inVars, m_strEnv);
				form.m_returning = new ObCharFld(returning);
				
				retObj = form;
			} else if (operation.equals(IN_PARM)) {
				// create a response to return function parameters to ob
				ObVariableGroup outVars = ObFncParameter.getGroup(m_strFunction, true, m_obapp);
				if (outVars == null)  {
					return null;
				}
				ObVariableGroup inVars = ObFncParameter.getGroup(m_strFunction, false, m_obapp);
				if (inVars == null) {
					return null;
				}				
				
				// Only the first group is filled from the stream here; the second is passed on as
				// looked up.
				outVars.readVariablesFromCSStream(m_inputStream);
				
				ObFncParameter form = new ObFncParameter((ObFunction) null, outVars, inVars, m_strEnv);
				retObj = form;
			} else if (operation.equals("RMTEXCEPT")) { //$NON-NLS-1$
				callInfo = new ObCallInfo("", m_obapp); //$NON-NLS-1$
				callInfo.m_rmtExcept = new ObRemoteException(readPrefixedString());
				
				retObj = callInfo;
			}
		} catch (StreamCorruptedException lExcept) {
			m_obapp.logx(m_obapp.getResString2("StreamCorruption")); //$NON-NLS-1$
			m_obapp.logExceptionx(lExcept);
			retObj = null;
		} catch (IOException lExcept) {
			m_obapp.logx(m_obapp.getResString2("IOExceptionRead")); //$NON-NLS-1$
			m_obapp.logExceptionx(lExcept);
			retObj = null;
		} catch (Exception lExcept) {
			m_obapp.logExceptionx(lExcept);
			retObj = null;
		}
		
		return retObj;
	}
	
	/**
	 * Serializes by type: an ObCallInfo as its tag plus strings, an ObFncParameter after an
	 * OUT_PARM tag, and an ObVariableGroupX after an IN_PARM tag; other types write nothing. Every
	 * string goes out as a 4-byte little endian length followed by its UTF-8 bytes.
	 */
	public void write(Object writingObject) {

		try {
		byte byteArray[];
		
			if (writingObject instanceof ObCallInfo) {
				if ((((ObCallInfo) writingObject).m_operation).equals(ObCallInfo.OBCALL_OPEN)) {
					if (((ObCallInfo) writingObject).m_rmtExcept == null) {
						byteArray = ObCallInfo.OBCALL_OPEN.toString().getBytes(UTF8);
						m_outputStream.writeInt(Integer.reverseBytes(byteArray.length));
						m_outputStream.write(byteArray);

						byteArray = ((ObCallInfo) writingObject).m_environment.getBytes(UTF8);
						m_outputStream.writeInt(Integer.reverseBytes(byteArray.length));
						m_outputStream.write(byteArray);
						
						byteArray = ((ObCallInfo) writingObject).m_userId.getBytes(UTF8);
						m_outputStream.writeInt(Integer.reverseBytes(byteArray.length));
						m_outputStream.write(byteArray);
						
						m_outputStream.flush();
					}
				}

				// A close request without an exception sends only its tag and returns, so the
				// exception block below is not reached.
				if (((ObCallInfo) writingObject).m_operation.equals(ObCallInfo.OBCALL_CLOSE)) {
					if (((ObCallInfo) writingObject).m_rmtExcept == null) {
						byteArray = ObCallInfo.OBCALL_CLOSE.toString().getBytes(UTF8);
						m_outputStream.writeInt(Integer.reverseBytes(byteArray.length));
						m_outputStream.write(byteArray);
						
						m_outputStream.flush();
						return;
					}
				}

				// Send _ObFnc
				if (((ObCallInfo) writingObject).m_operation.equals(ObCallInfo.OBCALL_FUNCTION)) {
					byteArray = ObCallInfo.OBCALL_FUNCTION.toString().getBytes(UTF8);
					m_outputStream.writeInt(Integer.reverseBytes(byteArray.length));
					m_outputStream.write(byteArray);
									
					byteArray = ((ObCallInfo) writingObject).m_environment.getBytes(UTF8);
					m_outputStream.writeInt(Integer.reverseBytes(byteArray.length));
					m_outputStream.write(byteArray);				
					
					byteArray = ((ObCallInfo) writingObject).m_functionName.getBytes(UTF8);
					// Remembers the function name so that a later OUT_PARM or IN_PARM read on this
					// stream can find its parameter groups.
					m_strFunction = new String(((ObCallInfo) writingObject).m_functionName);
					m_outputStream.writeInt(Integer.reverseBytes(byteArray.length));
					m_outputStream.write(byteArray);

					m_outputStream.flush();
				}

				// Sent as a RMTEXCEPT header and the exception text after whatever was written above.
				if (((ObCallInfo) writingObject).m_rmtExcept != null) {
					byteArray = "RMTEXCEPT".getBytes(UTF8); //$NON-NLS-1$
					m_outputStream.writeInt(Integer.reverseBytes(byteArray.length));
					m_outputStream.write(byteArray);
					byteArray = ((ObCallInfo) writingObject).m_rmtExcept.toString().getBytes(UTF8);
					m_outputStream.writeInt(Integer.reverseBytes(byteArray.length));
					m_outputStream.write(byteArray);
					m_outputStream.flush();
				}
			} else if (writingObject instanceof ObFncParameter) {

				// Send OUT_PARM
				byteArray = OUT_PARM.getBytes(UTF8);
				m_outputStream.writeInt(Integer.reverseBytes(byteArray.length));
				m_outputStream.write(byteArray);	
								
				((ObFncParameter) writingObject).writeToCSStream(m_outputStream);
			} else if (writingObject instanceof ObVariableGroupX) {
			
				// Send IN_PARM
				byteArray = IN_PARM.getBytes(UTF8);
				m_outputStream.writeInt(Integer.reverseBytes(byteArray.length));
				m_outputStream.write(byteArray);

				((ObVariableGroupX) writingObject).writeToCSStream(m_outputStream);
				m_outputStream.flush();
			}
		} catch (Exception lExcept) {
			m_obapp.logx(m_obapp.getResString2("IOExceptionWrite")); //$NON-NLS-1$
			m_obapp.logExceptionx(lExcept);
		}
	}
}
